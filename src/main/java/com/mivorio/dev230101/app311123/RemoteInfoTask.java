/*
 * Reads a remote track's artist, album, year and bitrate in the background by pointing a
 * MediaMetadataRetriever at the first address and handing it to readMetadata. A missing or empty
 * address, or any failure while reading, gives StreamMetadata.empty().
 */
package com.mivorio.dev230101.app311123;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0) {
            return StreamMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            return StreamMetadata.empty();
        }
        finally {
            try {
                // Runs in finally, so the retriever's native resources are freed after a
                // successful read and after a failure alike.
                retriever.release();
            }
            catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }
}
