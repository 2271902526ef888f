/*
 * Models a playlist and the two ways one is made. Playlist keeps an unmodifiable item list, a
 * current index, and the shuffle and repeat modes that moveToNext and moveToPrevious consult
 * through a play order built when first needed. PlaylistExpander builds one from resource string
 * arrays or, on a worker thread, by fetching podcast RSS feeds into file tracks. PlaylistLoader
 * saves one to a private JSON file and reads it back in two phases that another thread can watch
 * and cancel. The service and the screens share one Playlist object, so the fields both sides
 * write are volatile.
 */
package com.miritix.amakyedede;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index. The items keep their order; shuffling changes
 * only the order in which moveToNext and moveToPrevious visit them. Two copies of one playlist
 * (the service's and a reloaded one) are the same playlist by their id.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    /**
     * Both the connect and the read timeout of a feed fetch; a stalled feed makes expand fail
     * after this long.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /** The year of an RSS pubDate such as "Wed, 02 Oct 2002 13:00:00 GMT". */
    private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How an expandable playlist is kept up to date: AUTOMATIC re-expands it when its saved file
     * is older than the screen's maximum age.
     */
    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Why the player moves on: MANUAL when the user asks for the next track, COMPLETED when a track
     * has played to its end (only then does ONE_TRACK repeat the track).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState, so a saved playlist records whether it was playing.
     */
    public volatile AudioService.State playerState = AudioService.State.Stopped;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /** The asset folder of the playlist's asset tracks; null or "" for none. */
    public String folder;
    /** The playlist's id, e.g. "Audio543164/playlist_0". */
    public String playlistId;
    /** The name of the screen class that owns the playlist. */
    public String className;
    /** The entries the playlist was built from (the four track arrays, types parsed). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public AudioItem.TrackType[] trackTypes;
    /** Text and image URL of the playlist, taken from a podcast feed's channel. */
    public String description;
    public String coverArt;

    /**
     * An unmodifiable copy made once, so index checks and the shuffle order can rely on its size
     * never changing.
     */
    private final List<AudioItem> items;
    /**
     * Can hold any value, because setCurrentIndex checks no range; readers go through getItem or
     * isValidIndex.
     */
    private volatile int currentIndex;
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    private volatile List<Integer> order;

    /**
     * Copies the given list, so later changes to the caller's list do not reach the playlist; an
     * empty list starts at index -1.
     */
    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the track arrays hold a podcast entry, so the list must be expanded (or loaded from
     * its saved file) through the playlist manager rather than built from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indexes present in both arrays are checked, so a shorter array ends the scan early.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses track-type words (null stays null).
     */
    private static AudioItem.TrackType[] toTrackTypes(String[] words) {
        if (words == null) {
            return null;
        }
        AudioItem.TrackType[] types = new AudioItem.TrackType[words.length];
        for (int i = 0; i < words.length; i++) {
            types[i] = AudioItem.TrackType.fromWord(words[i]);
        }
        return types;
    }

    /**
     * Logs that a screen is about to compare the service's playlist with a new one.
     */
    public static void logDebugInfo() {
        Log.d(TAG, "Comparing the service's playlist with a new one");
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the item at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the current index, or -1 when there is none (an empty list).
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an invalid index makes getCurrentItem return null, and the next
        // moveToNext then starts at the first position of the play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first, ALL_TRACKS
     * wraps to the last; otherwise the index stays.
     *
     * @return true when the current index moved
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Example, sequential order with five items: from index 3 the previous is 2; from index 0
        // it stays unless ALL_TRACKS wraps to 4. An invalid current index gives position -1 and
        // can only wrap.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // In SHUFFLE this is the last position of the play order, not the last item.
            currentIndex = indexAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track after the current one in the play order. A COMPLETED track under ONE_TRACK
     * stays current. After the last, ALL_TRACKS wraps to the first; otherwise the index stays.
     *
     * @return true when there is a track to play next
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating needs a real current track; with none, the code goes on to pick the next
        // position like a manual move.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example, five items sequential: from index 4 nothing follows unless ALL_TRACKS wraps to
        // 0; an invalid current index gives position -1, so position 0 comes next.
        int position = positionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Makes a new random play order that starts at the current track. The items keep their order.
     */
    public void shuffle() {
        // Example: four items with current index 2 give an order of 2 followed by 0, 1 and 3 in
        // random order; with no valid current index every item is shuffled and none is placed
        // first.
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        // Replaced in one assignment to the volatile field, so a reader sees either the old order
        // or the complete new one.
        order = newOrder;
    }

    /** The position of index in the play order, -1 when it is not there. */
    private int positionOf(int index) {
        // In sequential order position and index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // Example: the order [2, 0, 3, 1] puts index 3 at position 2.
        return shuffledOrder().indexOf(index);
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        return shuffleMode != ShuffleMode.SHUFFLE ? position : shuffledOrder().get(position);
    }

    private List<Integer> shuffledOrder() {
        // Built on first use, so switching to SHUFFLE without calling shuffle still gives an order
        // that starts at the current track; an order made earlier is kept until shuffle is called
        // again.
        if (order == null) {
            shuffle();
        }
        return order;
    }

    /**
     * True when other is a copy of this playlist (same id); false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id is never the same as another, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * True when other is this very object.
     */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * True when other is the same playlist with the same items and the same current index, so a
     * screen need not move it to this one's track.
     */
    public boolean isSameAs(Playlist other) {
        // The cheap checks (id, current index, size) come first, then the items one by one with
        // AudioItem.areSame.
        if (!isSamePlaylist(other) || other.currentIndex != currentIndex
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first item that is the same track as item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri never match, so a null uri always gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the uri (the cache key) of the item at index, or null for a bad index.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Builds a playlist from the four parallel track arrays or, on the manager's worker thread,
     * expands them: each podcast entry is fetched as an RSS 2.0 feed and becomes a file track per
     * item with an audio enclosure; the channel's description and image become the playlist's.
     * Other entries stay as they are.
     */
    public static class PlaylistExpander {
        /**
         * build copies these public fields onto the new playlist; the screens set the id, folder,
         * owner and modes before building.
         */
        public String playlistId;
        public String folder;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public AudioItem.TrackType[] trackTypes;
        public String description;
        public String coverArt;

        /**
         * Filled by loadResources or expand and cleared at the start of each, so a builder can be
         * used again; build copies it into the Playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on another thread while expand reads these flags on the
         * worker thread.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile boolean expanding;
        /**
         * The feed connection in flight, published so cancel can disconnect it and unblock a read.
         */
        private volatile HttpURLConnection connection;

        /**
         * An empty builder; the screens set the id, modes and owner and, for a fixed list, call
         * loadResources.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * A builder for the playlist with this id whose asset tracks are under folder.
         */
        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * Takes the playlist's entries from the four track arrays, each entry as one track.
         */
        public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            setEntries(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
            items.clear();
            // The other three arrays must be at least as long as files; each entry becomes one
            // track as written, podcast entries included.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Makes the tracks from the entries, fetching each podcast feed. Blocks; run it on a worker
         * thread. A failed fetch or parse makes build return null, as does cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Set before any work and cleared in finally, so isExpanding is true for the whole run
            // even when something throws.
            expanding = true;
            try {
                setEntries(files, titles, descriptions, trackTypes);
                items.clear();
                // Stops at the first cancel or failed feed; build then returns null instead of the
                // tracks gathered so far.
                for (int i = 0; i < this.files.length && !cancelled && !failed; i++) {
                    AudioItem entry = new AudioItem(this.files[i], this.titles[i],
                            this.descriptions[i], this.trackTypes[i]);
                    if (entry.trackType == AudioItem.TrackType.PODCAST) {
                        // A podcast entry is replaced by its episodes; the entry itself never
                        // becomes a track.
                        fetchFeed(entry);
                    }
                    else {
                        items.add(entry);
                    }
                }
            }
            finally {
                expanding = false;
            }
            return this;
        }

        private void setEntries(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = toTrackTypes(trackTypes);
        }

        private void fetchFeed(AudioItem entry) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(entry.uri).openConnection();
                // Published before any blocking call, so a cancel during connect or read can
                // disconnect it.
                connection = c;
                try {
                    c.setConnectTimeout(TIMEOUT_MILLIS);
                    c.setReadTimeout(TIMEOUT_MILLIS);
                    // Any status other than 200 fails the whole expansion.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
                    }
                    InputStream in = c.getInputStream();
                    try {
                        readFeed(in, entry);
                    }
                    finally {
                        in.close();
                    }
                }
                finally {
                    // Cleared before disconnecting, so isFetching turns false and a late cancel
                    // finds no connection to close.
                    connection = null;
                    c.disconnect();
                }
            }
            catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel disconnects the fetch, which also lands here.
                if (!cancelled) {
                    Log.w(TAG, "Unable to read the feed " + entry.uri, e);
                }
                // One bad feed fails the whole playlist; build then returns null.
                failed = true;
            }
        }

        /**
         * Reads an RSS 2.0 document: rss/channel/{title, description, image/url, item*}.
         */
        private void readFeed(InputStream in, AudioItem entry) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser find the encoding itself, from the XML declaration
            // or its default.
            parser.setInput(in, null);
            // The entry's own title becomes the album name unless the channel gives a title.
            String channelTitle = entry.title;
            AudioItem episode = null;
            boolean inImage = false;
            boolean isRss = false;
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // Depths: rss is 1, channel 2, channel children and item 3, item children and
            // image/url 4.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                // Taken before the branches; at an END_TAG the depth is still that of the element
                // being closed.
                String name = parser.getName();
                int depth = parser.getDepth();
                if (event == XmlPullParser.START_TAG) {
                    if (depth == 1) {
                        // Only the root element decides; any other root fails the document after
                        // the loop.
                        isRss = "rss".equals(name);
                    }
                    else if (episode != null && depth == 4) {
                        // Within an item only depth-4 children are read; tags nested deeper are
                        // skipped.
                        if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        }
                        else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        }
                        else if ("author".equals(name)) {
                            episode.artist = parser.nextText().trim();
                        }
                        else if ("pubDate".equals(name)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            // The first standalone four-digit run wins; a date without one leaves
                            // year null.
                            episode.year = year.find() ? year.group() : null;
                        }
                        else if ("enclosure".equals(name)) {
                            String type = parser.getAttributeValue(null, "type");
                            // Only an audio enclosure supplies the uri; a video or image enclosure
                            // leaves the episode without one.
                            if (type != null && type.startsWith("audio/")) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    }
                    else if (depth == 3 && "item".equals(name)) {
                        // Each item starts as a file track with no uri, and only an audio
                        // enclosure makes it playable.
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                    }
                    else if (depth == 3 && "title".equals(name)) {
                        // Channel-level title, read only outside an item because item titles sit
                        // at depth 4.
                        channelTitle = parser.nextText().trim();
                    }
                    else if (depth == 3 && "description".equals(name)) {
                        description = parser.nextText().trim();
                    }
                    else if (depth == 3 && "image".equals(name)) {
                        inImage = true;
                    }
                    else if (inImage && depth == 4 && "url".equals(name)) {
                        coverArt = parser.nextText().trim();
                    }
                }
                else if (event == XmlPullParser.END_TAG && depth == 3) {
                    // Every depth-3 end tag closes either an item or the image block.
                    if ("item".equals(name) && episode != null) {
                        // Items without an audio enclosure are dropped.
                        if (episode.uri != null && !episode.uri.isEmpty()) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    inImage = false;
                }
            }
            // Checked after the whole read, so a document that is not RSS adds none of its
            // episodes.
            if (!isRss) {
                throw new XmlPullParserException("Not an RSS document: " + entry.uri);
            }
            for (AudioItem item : episodes) {
                // Set only now because the channel title may come after the items in the feed.
                item.album = channelTitle;
                items.add(item);
            }
        }

        /**
         * Returns the playlist, or null when expansion failed or was cancelled. A playlist id is
         * "folder/playlist_n", so without a folder of its own the playlist takes the id's.
         */
        public Playlist build() {
            // Partial results never become a playlist.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            // Example: id "shows/news/playlist_1" with no folder gives folder "shows/news"; an id
            // without a slash, or whose first slash is at the start, leaves folder null.
            if (folder == null && playlistId != null && playlistId.indexOf('/') > 0) {
                playlist.folder = playlistId.substring(0, playlistId.lastIndexOf('/'));
            }
            playlist.className = className;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.description = description;
            playlist.coverArt = coverArt;
            return playlist;
        }

        /**
         * Stops expand; safe to call from any thread.
         */
        public void cancel() {
            cancelled = true;
            // Read once, because expand may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True while expand runs.
         */
        public boolean isExpanding() {
            return expanding;
        }

        /**
         * True while expand is fetching a feed.
         */
        public boolean isFetching() {
            return connection != null;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's storage. Loading has two
     * phases: start reads the file and takes its modification time, load makes the playlist.
     */
    public static class PlaylistLoader {
        /**
         * READING and PARSING are the two phases; WAITING lies between them.
         */
        public enum LoadState {
            IDLE,
            READING,
            WAITING,
            PARSING,
            COMPLETED,
            CANCELLED
        }

        /**
         * Volatile so a watcher on another thread sees each phase; setting it to CANCELLED from
         * outside is what cancels a load.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** The modification time of the file, in ms. */
        public long lastModified;
        /**
         * The playlist to save, or the one load produced.
         */
        private Playlist playlist;
        /**
         * The file's text, held between start and load.
         */
        private String text;

        /**
         * A loader for reading a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader for saving playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Phase one: reads the file from app storage and takes its modification time.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void start(Context context, String filename) throws IOException {
            moveTo(LoadState.READING);
            // The same private-storage file that openFileInput opens, used here only for its
            // modification time.
            File file = context.getFileStreamPath(filename);
            InputStream in = context.openFileInput(filename);
            try {
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the read early; the partial text is kept, but the state stays
                // CANCELLED.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded once all the bytes are in, so a multi-byte character split across two
                // reads stays whole.
                text = bytes.toString("UTF-8");
            }
            finally {
                in.close();
            }
            // Does nothing if the load was cancelled meanwhile.
            moveTo(LoadState.WAITING);
        }

        /**
         * Phase two: makes the playlist from what start read.
         *
         * @throws IOException when the file is not a playlist
         */
        public Playlist load(Context context) throws IOException {
            moveTo(LoadState.PARSING);
            try {
                // Unknown enum names make valueOf throw IllegalArgumentException, which is
                // reported the same way as malformed JSON.
                playlist = fromJson(new JSONObject(text));
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
            moveTo(LoadState.COMPLETED);
            return playlist;
        }

        /**
         * Writes the playlist to the file in app storage.
         */
        public void save(Context context, String filename) throws IOException {
            String json;
            try {
                json = toJson(playlist).toString();
            }
            catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // Saving uses the same state machine, so isCompleted is also true after a save.
            moveTo(LoadState.COMPLETED);
        }

        /** A cancel set from another thread stays. */
        private synchronized void moveTo(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * True once the loader has done its work (loaded or saved).
         */
        public boolean isCompleted() {
            return state == LoadState.COMPLETED;
        }

        /**
         * True while a phase runs.
         */
        public boolean isActive() {
            return state == LoadState.READING || state == LoadState.PARSING;
        }

        /**
         * True between the phases.
         */
        public boolean isWaiting() {
            return state == LoadState.WAITING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("playlistId", playlist.playlistId);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("description", playlist.description);
            json.put("coverArt", playlist.coverArt);
            // Enums are stored by name and read back with valueOf, so renaming a constant makes
            // older files fail to load.
            json.put("updateMode", playlist.updateMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            // Saved as is, -1 included; the shuffle order is not saved.
            json.put("currentIndex", playlist.currentIndex);
            json.put("files", toJsonArray(playlist.files));
            json.put("titles", toJsonArray(playlist.titles));
            json.put("descriptions", toJsonArray(playlist.descriptions));
            // Null arrays become absent keys, and optJSONArray then reads them back as null.
            if (playlist.trackTypes != null) {
                JSONArray types = new JSONArray();
                for (AudioItem.TrackType type : playlist.trackTypes) {
                    types.put(type.word);
                }
                json.put("trackTypes", types);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // Each track type is saved as its word and parsed back with fromWord.
                itemJson.put("trackType", item.trackType.word);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The items key is required; a file without it fails as not a playlist.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int n = 0; n < array.length(); n++) {
                JSONObject itemJson = array.getJSONObject(n);
                AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.TrackType.fromWord(itemJson.getString("trackType")));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                items.add(item);
            }
            // The new playlist's shuffle order is rebuilt on first use, starting from the saved
            // current index.
            Playlist playlist = new Playlist(items);
            playlist.playlistId = string(json, "playlistId");
            playlist.folder = string(json, "folder");
            playlist.className = string(json, "className");
            playlist.description = string(json, "description");
            playlist.coverArt = string(json, "coverArt");
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            // Not checked against the number of items read.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.files = toStrings(json.optJSONArray("files"));
            playlist.titles = toStrings(json.optJSONArray("titles"));
            playlist.descriptions = toStrings(json.optJSONArray("descriptions"));
            playlist.trackTypes = toTrackTypes(toStrings(json.optJSONArray("trackTypes")));
            return playlist;
        }

        /** A missing key reads as null (JSONObject.put leaves out null values). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }

        private static JSONArray toJsonArray(String[] strings) {
            if (strings == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String s : strings) {
                array.put(s);
            }
            return array;
        }

        private static String[] toStrings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int n = 0; n < strings.length; n++) {
                strings[n] = array.getString(n);
            }
            return strings;
        }
    }
}
