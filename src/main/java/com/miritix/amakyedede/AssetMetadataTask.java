package com.miritix.amakyedede;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Execute it with the asset's descriptor (AssetManager.openFd, so the
 * asset must be stored uncompressed); the task closes it.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final SimpleInfoCallback callback;
    private final TrackInfoListener listener;

    AssetMetadataTask(SimpleInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    AssetMetadataTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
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

    @Override
    protected void onPostExecute(TrackInfo info) {
        TrackInfo.deliver(info, callback, listener);
    }
}
