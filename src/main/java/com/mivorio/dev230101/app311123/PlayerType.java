package com.mivorio.dev230101.app311123;

/**
 * How a remote track is played: streamed while it arrives.
 */
public enum PlayerType {
    STREAM
}
