package com.mivorio.dev230101.app311123;

/**
 * The figures a stream server reports about a stream, or those read off a file (online 1, the
 * bitrate in kbps, no listeners).
 */
public class StreamMetadata extends TrackInfo {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 when the stream is on the air (or the file could be read), 0 when not. */
    public int online;
    public int currentListeners;
    /** The distinct listeners the server counts. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    /**
     * Stands for "nothing found"; callers compare it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
