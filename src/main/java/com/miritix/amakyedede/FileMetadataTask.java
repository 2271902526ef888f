package com.miritix.amakyedede;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http) file. Execute it with the track's uri.
 */
final class FileMetadataTask extends TrackInfo.Task<String> {

    FileMetadataTask(SimpleInfoCallback callback) {
        super(callback, null);
    }

    FileMetadataTask(TrackInfoListener listener) {
        super(null, listener);
    }

    /**
     * Null when the file cannot be read.
     */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free
            }
        }
    }
}
