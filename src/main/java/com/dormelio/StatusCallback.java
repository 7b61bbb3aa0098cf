package com.dormelio;

/**
 * Told of each change of a cache entry's status.
 */
public interface StatusCallback {
    void setStatus(String uri, CacheItem.DownloadStatus status);
}
