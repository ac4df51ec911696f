package com.mivorio.dev230101.app311123;

/**
 * What a track-info lookup found out about a track.
 */
public class TrackInfo {
    /**
     * The track's own words about itself (a stream's song title, a file's artist, album and
     * year), "" when there are none.
     */
    String description = "";

    public String getDescription() {
        return description;
    }
}
