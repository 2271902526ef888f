/*
 * Lists the player types; STREAM is the only constant.
 */
package com.miritix.amakyedede;

/**
 * How the player gets its audio. Only streaming exists; it is sent as PLAYER_TYPE 0.
 */
public enum PlayerType {
    STREAM
}
