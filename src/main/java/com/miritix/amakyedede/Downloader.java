/*
 * Streams a URL into a file, rejecting error statuses and unwanted content types before anything
 * is written. The listener is told the size, asked for its reporting interval, then given the
 * running byte count about every interval bytes, and may stop the transfer. A stopped transfer
 * returns null and a failed one throws; either way the file is deleted.
 */
package com.miritix.amakyedede;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HttpURLConnection, reporting progress to a listener. */
public class Downloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked after setTotalBytes. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The size of the download, or 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fails with an IOException on an HTTP error status or a Content-Type listed as unacceptable.
     * A failed or stopped download leaves no file behind.
     */
    public static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is ignored: "Audio/MPEG; charset=x" compares as
                // "Audio/MPEG".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType);
            }
            // A missing length (-1) becomes 0, the value setTotalBytes takes as unknown.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                if (listener != null)
                    listener.setTotalBytes(total);
                // Without a listener the first report would fall at Long.MAX_VALUE bytes, so
                // onProgress is never reached.
                long interval = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
                long done = 0, nextReport = interval;
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        // Measured from the bytes done, not the last threshold: with interval
                        // 100000 and full 16384-byte reads, reports fall at 114688, then 229376,
                        // and so on.
                        nextReport = done + interval;
                        if (listener.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // Reached only after both streams are closed; the finally then deletes the file unless
            // every byte arrived.
            complete = !stopped;
            return complete ? toFile : null;
        } finally {
            connection.disconnect();
            if (!complete)
                toFile.delete();
        }
    }
}
