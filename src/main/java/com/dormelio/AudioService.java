package com.dormelio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the app's package, anything else by its
 * uri. It is started with the actions of getPlayAction() and its siblings, bound for direct calls,
 * and reports its state to local clients through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String EXTRA_TRACK_INDEX = "com.dormelio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.dormelio.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.dormelio.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dormelio.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache file the soundboard loads: its records tell which server files are downloaded and
     * where each one stopped.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * The running services, so that the playlist manager can tell them about a playlist.
     */
    private static final Set<AudioService> running = new CopyOnWriteArraySet<>();

    public int playerType;
    private Playlist playlist;
    private boolean playlistChanged;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private boolean streaming;
    private int resumePosition;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    protected String getActionPrefix() {
        return "com.dormelio.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist comes from the manager: the track plays once it has loaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.toString());
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Tells the running services that the playlist manager loaded a playlist: a service waiting
     * for it plays its track, one that holds it learns that it changed.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        for (final AudioService service : running) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    /**
     * Tells the running services that the playlist with this id was expanded anew.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        for (final AudioService service : running) {
            if (expanded.isSamePlaylist(service.playlist)) {
                service.playlistChanged = true;
            }
        }
    }

    private void playlistArrived(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            playlistChanged = true;
        }
    }

    /**
     * Plays the track at index, or the playlist's current track when the index is not valid, or
     * the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (state == State.PAUSED && index == playlist.getCurrentIndex() && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        keepPosition(getCurrentPosition());
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        resumePosition = 0;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A server file plays from its download, when there is one, at its saved position.
                AudioCacheMap cache = cacheFor(item);
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                streaming = !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
                resumePosition = cache != null ? cache.getItem(item.uri).progress : 0;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            currentItem = null;
            state = State.STOPPED;
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        sendBroadcast("com.dormelio.broadcast.TRACK_CHANGED");
        sendBroadcast("com.dormelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        setState(State.PREPARING);
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            resumePosition = player.getCurrentPosition();
            keepPosition(resumePosition);
            setState(State.PAUSED);
        }
    }

    public void stopPlayback() {
        boolean wasStopped = state == State.STOPPED;
        keepPosition(getCurrentPosition());
        releasePlayer();
        currentItem = null;
        resumePosition = 0;
        if (!wasStopped) {
            setState(State.STOPPED);
            sendBroadcast("com.dormelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = State.STOPPED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            mp.start();
            setState(State.PLAYING);
        }
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode says; with no next track,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The finished track starts again at 0; without a current item nothing stores its end.
        keepPosition(0);
        currentItem = null;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        broadcastError("Playback error " + what + " (" + extra + ")");
        return true;
    }

    /**
     * The loaded cache, when the item is a server file that it can hold; null otherwise.
     */
    private static AudioCacheMap cacheFor(AudioItem item) {
        return item != null && item.isCacheable() && !item.type.isLiveStream()
                ? AudioCacheService.findMap(CACHE_FILE) : null;
    }

    /**
     * Stores the current server file's position in ms as its record's progress, where it plays
     * again from; a negative position, as when nothing plays, stores nothing.
     */
    private void keepPosition(int position) {
        AudioCacheMap cache = cacheFor(currentItem);
        if (cache != null && position >= 0) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = newBroadcast("com.dormelio.broadcast.STATE_CHANGED");
        intent.putExtra("com.dormelio.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.dormelio.broadcast.ERROR");
        intent.putExtra("com.dormelio.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        broadcastManager.sendBroadcast(newBroadcast(action));
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True while the current track comes from a server rather than the app's assets or a download.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset() && streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * @return the position in the current track in milliseconds, or -1 when nothing plays
     */
    public int getCurrentPosition() {
        if (state == State.PLAYING || state == State.PAUSED) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
