/*
 * Lets MetadataFetchTask report a stream's status, or its failure, to a player screen.
 */
package com.miritix.amakyedede;

/**
 * Receives the outcome of a stream status fetch (MetadataFetchTask), on the main thread.
 */
interface PlayerListener {
    void onStreamReady(ShoutcastStatus status);

    /**
     * @param why what went wrong, for logs
     */
    void onStreamError(String why);
}
