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
        super(callback, null);
    }

    AssetMetadataTask(TrackInfoListener listener) {
        super(null, listener);
    }

    /**
     * Null when the asset cannot be read.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free
            }
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
