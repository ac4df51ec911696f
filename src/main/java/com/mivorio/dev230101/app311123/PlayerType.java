package com.mivorio.dev230101.app311123;

/**
 * How a remote track is played: streamed while it arrives, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
