/*
 * Runs ShoutcastStatusFetcher.fetch for one stream on a background thread, then passes the result,
 * on the main thread, to whichever listener the task was built with. A fetch failure is kept in
 * error and returned as a null status, which onPostExecute turns into an error call.
 */
package com.miritix.amakyedede;

/**
 * Fetches a live stream's status page and gives the status to a PlayerListener (Audio543164) or
 * a ShoutcastStatusFetcher.PlaylistListener (Audio543184). Execute it with the stream's uri.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastStatus> {
    private final PlayerListener playerListener;
    private final ShoutcastStatusFetcher.PlaylistListener playlistListener;
    /**
     * Kept from doInBackground so onPostExecute can name the failing stream to a PlaylistListener.
     */
    private String streamUri;
    /**
     * Set only when fetch threw; its message or errorCode is passed on.
     */
    private ShoutcastStatusFetcher.StatusException error;

    MetadataFetchTask(PlayerListener listener) {
        playerListener = listener;
        playlistListener = null;
    }

    MetadataFetchTask(ShoutcastStatusFetcher.PlaylistListener listener) {
        playerListener = null;
        playlistListener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            return ShoutcastStatusFetcher.fetch(streamUri);
        } catch (ShoutcastStatusFetcher.StatusException e) {
            error = e;
            return null;
        }
    }

    /**
     * A PlaylistListener hears of an error first and then gets the empty status, so its dialog
     * still ends showing the item's own title and description.
     */
    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // Exactly one listener is non-null, chosen by the constructor that was used.
        if (playerListener != null) {
            if (status != null) {
                playerListener.onStreamReady(status);
            } else {
                playerListener.onStreamError(error.getMessage());
            }
        } else if (playlistListener != null) {
            if (status == null) {
                playlistListener.onItemError(streamUri, error.errorCode);
                status = ShoutcastStatus.empty();
            }
            playlistListener.onItemResult(status);
        }
    }
}
