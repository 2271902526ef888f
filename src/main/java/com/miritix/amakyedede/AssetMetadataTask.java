/*
 * Feeds an asset's bytes to a MediaMetadataRetriever by file descriptor, offset and length for
 * TrackInfo's tag-reading task, and closes the descriptor once it is handed over.
 */
package com.miritix.amakyedede;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Execute it with the asset's descriptor (AssetManager.openFd, so the
 * asset must be stored uncompressed); the task closes it.
 */
final class AssetMetadataTask extends TrackInfo.Task<AssetFileDescriptor> {

    AssetMetadataTask(SimpleInfoCallback callback) {
        // Exactly one of the callback and the listener is passed on; the other is null.
        super(callback, null);
    }

    AssetMetadataTask(TrackInfoListener listener) {
        super(null, listener);
    }

    /**
     * The retriever has what it needs once the call returns, so the descriptor is closed then.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // Runs even when setDataSource throws, so the descriptor never stays open; the
            // exception still reaches the caller.
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
