/*
 * A one-method callback that takes a single TrackInfo result.
 */
package com.miritix.amakyedede;

/**
 * Receives the tags of a file or an asset, on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
