/*
 * Gives TrackInfo.Task a MediaMetadataRetriever source for a uri, using the network form for http
 * and https.
 */
package com.miritix.amakyedede;

import android.media.MediaMetadataRetriever;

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

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // The header-map overload is the form that reads a remote URL; the empty map adds no
            // request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
