package com.dormelio;

/**
 * What is known of a track beyond its playlist entry: the song title and, for a live stream, its
 * server's status and listener counts.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String songTitle;
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackInfo(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
