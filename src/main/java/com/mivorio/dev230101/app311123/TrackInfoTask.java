package com.mivorio.dev230101.app311123;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands it to the listener, unless cancelled. A
 * lookup that finds nothing gives StreamMetadata.empty().
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackInfo> {

    public interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }

    /**
     * The info of a source already set on the retriever: its artist, album and year as the
     * description and its bitrate in kbps.
     */
    static StreamMetadata readMetadata(MediaMetadataRetriever retriever) {
        StreamMetadata metadata = new StreamMetadata();
        metadata.online = 1;
        StringBuilder description = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(value.trim());
            }
        }
        metadata.description = description.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            catch (NumberFormatException e) {
                // left at 0
            }
        }
        return metadata;
    }
}
