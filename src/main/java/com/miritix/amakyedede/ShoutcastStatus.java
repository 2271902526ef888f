/*
 * Holds one parsed /7.html status as immutable values. parse trims the de-marked-up text and
 * splits it into at most seven fields. It reads the first six as ints and keeps the rest as the
 * title, and returns null for anything else. empty() always hands out one shared all-zero
 * instance. Callers read the int fields directly and the title through getStreamTitle.
 */
package com.miritix.amakyedede;

/**
 * The status of a SHOUTcast (v1) server, as its /7.html page gives it: one comma-separated line
 * of current listeners, server status, peak listeners, max listeners, unique listeners, bitrate
 * and the stream title, e.g. "12,1,40,100,9,128,Artist - Song". The title may itself hold commas.
 */
final class ShoutcastStatus {
    /**
     * Zero counts and a "" title, so even the shared empty status never gives a null title.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 1 while the server has a source, 0 when it is offline.
     */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbps.
     */
    final int bitrate;
    private final String streamTitle;

    ShoutcastStatus(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one status that stands for "no status"; the screens compare with it by identity.
     */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server gives no title.
     */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the status line out of the text of a /7.html page, whose markup has already been
     * removed.
     *
     * @return the status, or null when the text is not a status line
     */
    static ShoutcastStatus parse(String line) {
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Artist, Song" gives six
        // numbers and the title "Artist, Song".
        String[] values = line.trim().split(",", 7);
        // Fewer than six commas leaves no title field, e.g. "12,1,40" splits into three values.
        // With a positive limit trailing empty strings are kept, so "12,1,40,100,9,128," still
        // passes with a "" title.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // One non-numeric field, or a number beyond int range, throws and rejects the
                // whole line.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }
}
