/*
 * Reads title, artist, album and year from a MediaMetadataRetriever into an immutable holder, and
 * Task runs that read on AsyncTask's worker thread. A subclass only says how to set the data
 * source. doInBackground makes a new retriever, reads from it, turns any runtime failure into a
 * null result and always releases the retriever. onPostExecute then passes the tags to the
 * SimpleInfoCallback if one was given, else to the TrackInfoListener.
 */
package com.miritix.amakyedede;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a file or an asset. A field is null when the track does not have it.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Only valid after the retriever's data source is set, as doInBackground does just before
        // calling this.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * A lookup of the tags, FileMetadataTask or AssetMetadataTask, for a SimpleInfoCallback
     * (Audio543164) or a TrackInfoListener (Audio543184).
     */
    abstract static class Task<Params> extends TrackInfoTask<Params, TrackInfo> {
        private final SimpleInfoCallback callback;
        private final TrackInfoListener listener;

        /**
         * Either may be null. When both are set only the callback hears the result, and when
         * neither is, the result is dropped.
         */
        Task(SimpleInfoCallback callback, TrackInfoListener listener) {
            this.callback = callback;
            this.listener = listener;
        }

        /**
         * Points the retriever at the track.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        /**
         * Null when the track cannot be read.
         */
        @Override
        protected TrackInfo doInBackground(Params... sources) {
            // A new retriever for each run, so no two lookups share one.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                return read(retriever);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // The retriever is released on every path. Failures of release are swallowed
                    // so they cannot replace the value already being returned.
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing left to free
                }
            }
        }

        /**
         * Gives the tags to whichever callback is set; a SimpleInfoCallback gets nulls when there
         * are none, and no description, since tags have none.
         */
        @Override
        protected void onPostExecute(TrackInfo info) {
            if (callback != null) {
                // A failed read still calls the callback once, with five nulls, whereas the
                // listener receives null itself.
                if (info == null) {
                    callback.onInfoCallback(null, null, null, null, null);
                } else {
                    callback.onInfoCallback(info.title, info.artist, info.album, info.year, null);
                }
            } else if (listener != null) {
                listener.onTrackInfo(info);
            }
        }
    }
}
