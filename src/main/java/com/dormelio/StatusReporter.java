package com.dormelio;

/**
 * Something that takes status reports for cache entries.
 */
public interface StatusReporter {
    void setStatus(String uri, CacheItem.DownloadStatus status);
}
