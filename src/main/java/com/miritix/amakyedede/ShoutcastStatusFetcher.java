/*
 * Turns a stream URI into its server's /7.html address and requests it on the calling thread, with
 * a browser user agent and 15 s timeouts. It reads the body as UTF-8, strips the markup with
 * Html.fromHtml and hands the text to ShoutcastStatus.parse. Every failure comes out as a
 * StatusException whose errorCode tells an unreadable page, an HTTP error and a page with no
 * status line apart. The connection is disconnected on every path. PlaylistListener is how a
 * caller passes the status or the code on.
 */
package com.miritix.amakyedede;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the SHOUTcast server a live stream comes from, on the
 * calling thread.
 */
final class ShoutcastStatusFetcher {
    /**
     * The page could not be read (no connection, bad URL, read error).
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * The server answered with an HTTP error, which may pass (e.g. a full server).
     */
    static final int ERROR_HTTP = -2;
    /**
     * The page was read but holds no status line.
     */
    static final int ERROR_NOT_STATUS = -3;

    /**
     * Used for both connecting and reading, so a silent server can hold fetch for up to 15 s in
     * each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Receives the outcome of a status fetch for one item.
     */
    interface PlaylistListener {
        void onItemResult(ShoutcastStatus shoutcastStatus);

        /**
         * @param streamUri the stream's uri, which the owners remember as the last bad status page
         * @param errorCode one of the ERROR_ codes
         */
        void onItemError(String streamUri, int errorCode);
    }

    /**
     * A fetch that failed, with one of the ERROR_ codes.
     */
    static final class StatusException extends IOException {
        final int errorCode;

        StatusException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    private ShoutcastStatusFetcher() {
    }

    /**
     * The status page of a stream is /7.html on the same scheme, host and port:
     * http://radio.example.com:8000/stream gives http://radio.example.com:8000/7.html.
     */
    static URL getStatusUrl(String streamUri) throws IOException {
        // A malformed URI throws MalformedURLException, an IOException, which fetch reports as
        // ERROR_UNREADABLE. getPort is -1 when the URI names no port, and the new URL then uses
        // the scheme's default port.
        URL url = new URL(streamUri);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * Reads and parses the status page of the stream.
     *
     * @throws StatusException with the reason when there is no status
     */
    static ShoutcastStatus fetch(String streamUri) throws StatusException {
        String page;
        HttpURLConnection connection = null;
        try {
            // For a scheme whose connection is not an HttpURLConnection the cast throws
            // ClassCastException, which the RuntimeException clause below turns into
            // ERROR_UNREADABLE.
            connection = (HttpURLConnection) getStatusUrl(streamUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers send the status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request. Anything but 200, e.g. 404 or 503, becomes
            // ERROR_HTTP with the code in the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new StatusException(ERROR_HTTP, "HTTP " + code);
            }
            page = readText(connection.getInputStream());
        } catch (StatusException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            // Timeouts, resets and runtime failures all end as ERROR_UNREADABLE, with the
            // exception's text as the message.
            throw new StatusException(ERROR_UNREADABLE, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The markup around the line goes, and entities such as &amp; in the title are decoded.
        ShoutcastStatus status = ShoutcastStatus.parse(Html.fromHtml(page).toString());
        // A page that reads fine but holds no comma line, e.g. an HTML error page sent with 200,
        // ends here.
        if (status == null) {
            throw new StatusException(ERROR_NOT_STATUS, "Not a status page");
        }
        return status;
    }

    /**
     * Copies the stream to its end into memory and decodes it as UTF-8, closing the stream even
     * when reading fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at the end of the stream, so a body of any length is copied in
            // 4096-byte chunks.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
