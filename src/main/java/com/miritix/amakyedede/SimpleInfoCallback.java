/*
 * A one-method callback that takes a track's five text fields as separate strings.
 */
package com.miritix.amakyedede;

/**
 * Receives the tags of a file or an asset, on the main thread. Any field may be null when the
 * track does not have it.
 */
interface SimpleInfoCallback {
    void onInfoCallback(String title, String artist, String album, String year, String description);
}
