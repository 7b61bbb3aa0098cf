package com.dormelio;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri, at most size of them: adding one more drops the eldest entry
 * together with its file, and tells deleteCallback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String from, String to, boolean deletedFiles);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                boolean deleted = path.length() == 0 || !new File(path).exists() || new File(path).delete();
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if (callback != null) {
                    callback.onDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The folder the cached files are stored in, in the app's folder of external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + R.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized Map<String, CacheItem> entries() {
        return new LinkedHashMap<>(items);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * @return the uri's entry, or a default one when it has none
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.createDefault();
    }

    public synchronized CacheItem.DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.DownloadStatus status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.setStatus(uri, status);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheItem.DownloadStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * @return the full path of the uri's file, or "" when it has none
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? pathOf(item) : "";
    }

    public synchronized String getName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A file name of the uri's last segment, kept apart from other uris' by the uri's hash:
     * "http://host/a/gong.wav" gives "1f3a2b_gong.wav".
     */
    public String createFilename(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setFilename(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(uri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName != null && item.fileName.length() > 0
                ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }
}
