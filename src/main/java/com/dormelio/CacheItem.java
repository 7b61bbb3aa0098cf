package com.dormelio;

/**
 * One entry of the audio cache: the file a uri is stored in, whether it is there, and how its
 * download or playback stands.
 */
public class CacheItem {

    public enum DownloadStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public int progress;

    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
