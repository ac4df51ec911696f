/*
 * Reads the tags of one asset file on a background task and answers an empty StreamMetadata when
 * there is no descriptor or the retriever fails. The retriever is handed to the inherited
 * readMetadata, and both it and the descriptor are freed before the task returns.
 */
package com.mivorio.dev230101.app311123;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file through its descriptor, and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and a missing one gives empty tags without anything
        // to close.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return StreamMetadata.empty();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's span within the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            return StreamMetadata.empty();
        }
        finally {
            // Releasing in its own try lets the descriptor still be closed when release throws.
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException e) {
                // nothing more to free
            }
            try {
                // The task owns the descriptor and closes it on success and on failure alike.
                descriptor.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }
}
