/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a file through a PlaylistLoader and checks its age. An expand builds a new
 * playlist from the static current playlist plus four string-array resources. A save writes the
 * current playlist back to a file. Each setStatus call also stores the status in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can read it with only a
 * ContextWrapper. A cancel is caught in onStartCommand on the main thread and flags whichever
 * loader or expander is running.
 */
package com.dormelio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605877251_619a831663_PlaylistManager extends IntentService {

    ///////////////////////////////////////////////////////////////////////////
    // Static constants for intent actions, broadcasts and extras

    private static final String ACTION_PREFIX = "com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.";

    // IntentService actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Cancel is acted on in onStartCommand before queuing; onHandleIntent does nothing when this
     * action reaches it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras (used for input to IntentService intents)
    private static final String EXTRA_FILENAME = "com.dormelio.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. A missing extra means one day, and createLoadIntent passes 0, which
     * loadPlaylist treats as no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dormelio." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These ids name string-array resources and are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dormelio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dormelio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ""
            + "com.dormelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ""
            + "com.dormelio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ""
            + "com.dormelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast intent actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS then tells STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast intent actions
    private static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    // Broadcast extras
    private static final String EXTRA_PLAYLIST_ID = "com.dormelio." +
            "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus constant name, not the enum itself.
     */
    private static final String EXTRA_STATUS = "com.dormelio." +
            "PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the last status, shared by the instance
     * writer and the static readers.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    ///////////////////////////////////////////////////////////////////////////
    // Static state
    private static Playlist currentPlaylist;

    ///////////////////////////////////////////////////////////////////////////
    // Instance state
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * It is only ever set to true, so later load and expand requests handled by the same instance
     * are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN in memory only; nothing is persisted until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast managers
    private LocalBroadcastManager broadcastMgr;

    /**
     * The string passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1605877251_619a831663_PlaylistManager() {
        super("Audioplayer_1605877251_619a831663_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // being set.
        broadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is under way the loader is left alone. Otherwise a loader still loading or
        // saving has its state set to CANCELLED.
        if (status!=PlaylistStatus.SAVING && loader!=null) {
            if (loader.loadState == Playlist.PlaylistLoader.LoadState.LOADING
                    || loader.loadState == Playlist.PlaylistLoader.LoadState.SAVING)
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander!=null) {
            // An expander still expanding or saving is cancelled, so its result is reported as
            // cancelled if it finishes.
            if (expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.SAVING)
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the task already
     * running rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by overwriting its state field directly; the expander
                // has its own cancel method.
                if (loader != null) loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf with no id ends the service, and IntentService then discards requests
                // still queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so readers of the stored status see LOADING
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once. An empty one is still put in the error
                // broadcast, because broadcastError leaves out only null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the final load status itself; this branch only picks which
                    // broadcast to send.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a load cancelled after the file was read
                    // is reported as CANCELLED_LOADING even with a playlist in hand.
                    if (cancelled
                            || (loader!=null && loader.isCancelled())
                            || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    // If Playlist is not correctly loaded, send a broadcast locally.
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tracing loadPlaylist, status here is STALE, NOT_FOUND or ERROR_LOADING;
                        // a cancelled loader was caught above.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastMgr.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a fresh load, and the status
                        // stays FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastMgr.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field keeps the source fixed even if
                // setCurrentPlaylist is called while expanding.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured early so every error broadcast below can name the playlist.
                final String playlistId = sourcePlaylist.id;
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                && !"".equals(filename);

                Playlist playlist = null;
                // Checked before any resources are read, so a cancel already received skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.source);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander copies the source's title, max age, series and video
                            // id, so the expanded playlist keeps them.
                            expander.title = sourcePlaylist.title;
                            expander.maxAge = sourcePlaylist.maxAge;
                            expander.series = sourcePlaylist.series;
                            expander.videoId = sourcePlaylist.videoId;
                            // The chained call expands the four arrays and builds the playlist
                            // from the expander.
                            playlist = expander.expandFiles(
                                    files, titles, descriptions, trackTypes)
                                    .createPlaylist();
                        }
                    }
                }

                // Cancellation wins over a null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, not the expanded one built
                    // here.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, the expanded playlist is the one later saves and expands
                        // use.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastMgr.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status from EXPANDED on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is now; a null playlist or empty filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Loads the playlist from the specified file and records whether it is
     * fresh, stale, missing or could not be read.
     *
     * @param filename the file to load the playlist from
     * @param maxAgeMilliseconds the maximum age of the playlist, or a non-positive value for no limit
     * @return the loaded playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so a cancel or onDestroy can mark this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && loader.loadState != Playlist.PlaylistLoader.LoadState.FAILED) {
                    final long age = now - loader.downloadTime;
                    // With a one-day limit of 86400000 and a download two hours ago, age is
                    // 7200000 and the playlist is FRESH. A limit of 0 skips the check. A negative
                    // age, with downloadTime after now, counts as stale whenever a limit applies.
                    if (maxAgeMilliseconds<=0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller's cancellation check runs.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.loadState == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the specified playlist to the specified file and broadcasts
     * the result.
     *
     * @param playlist the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // All three conditions must hold; otherwise the method falls through to the error path
        // below.
        if (playlist != null && filename!=null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so a cancel during the save reaches this loader; onDestroy
            // skips it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path reached on bad input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for broadcasts and also persisted, so the static helpers
        // can read it without a service instance.
        this.status = status;
        saveStatusPreference(PREFERENCE_STATUS, status);
    }

    private void saveStatusPreference(String prefKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the status is on disk before the worker moves to
                // its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper application) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = application.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper application) {
        final PlaylistStatus status = readStatus(application);
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the last persisted value, so they report whatever setStatus last wrote,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper application) {
        final PlaylistStatus status = readStatus(application);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper application) {
        final PlaylistStatus status = readStatus(application);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The max age of 0 disables the staleness check, so any successfully read playlist loads as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605877251_619a831663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastMgr.sendBroadcast(intent);
    }

    /**
     * Takes the in-memory status at send time, so setStatus must be called before this. Filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastMgr.sendBroadcast(broadcast);
    }

    /**
     * All actions and broadcasts share this prefix, so receivers can build the full action names
     * from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
