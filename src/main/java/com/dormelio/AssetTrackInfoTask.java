/*
 * Background task that reads the title tag of a packaged asset's audio and reports the outcome to
 * its listener.
 */
package com.dormelio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's song title from its metadata.
 */
public class AssetTrackInfoTask extends AsyncLoadTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(OnAsyncLoadListener listener) {
        super(listener);
    }

    @Override
    protected TaskResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets sit inside the package file, so only the descriptor's offset and length range
            // is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlTrackInfoTask.readTitle(this, retriever);
        } catch (RuntimeException e) {
            return TaskResult.FAILED;
        } finally {
            // Released on every path, success or failure.
            UrlTrackInfoTask.release(retriever);
        }
    }
}
