package com.dormelio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a server file's song title from its metadata.
 */
public class UrlTrackInfoTask extends AsyncLoadTask<String> {

    public UrlTrackInfoTask(OnAsyncLoadListener listener) {
        super(listener);
    }

    @Override
    protected TaskResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(this, retriever);
        } catch (RuntimeException e) {
            return TaskResult.FAILED;
        } finally {
            release(retriever);
        }
    }

    /**
     * A file without a title in its metadata has nothing to show: FAILED.
     */
    static TaskResult readTitle(AsyncLoadTask<?> task, MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return TaskResult.FAILED;
        }
        task.setResult(new TrackInfo(title));
        return TaskResult.OK;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
