/*
 * Shows a list of audio tracks in a RecyclerView and plays them through a bound playback service,
 * with a second bound service that keeps download and cache records for each track. The playlist
 * comes from one of two sources. It is built inline from four parallel string-array resources, or
 * it is loaded, expanded and saved by a separate playlist manager service that reports back
 * through local broadcasts. onStart binds both services and registers three broadcast receivers,
 * and onStop undoes all of it. Everything in between relies on fields that the service connections
 * fill in asynchronously. Long-pressing a row offers ringtone, notification and alarm setting,
 * sharing, download control and playback control. A progress dialog drives async loads of track
 * details, and a background task keeps each row's cache status in step with the files on storage.
 */
package com.dormelio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons (onClick) and its own
 * PlaylistAdapter listener. The adapter calls onItemClick on a row tap and onCreateItemContextMenu
 * on a long press, passing the row position. That position is used directly as a playlist index
 * throughout.
 */
public class Audioplayer_1605877251_619a831663 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * The SharedPreferences file that holds the repeat mode. setRepeatMode writes it and
     * loadRepeatModePref reads it, so the choice outlives the activity.
     */
    private static final String PREFS_NAME = "com.dormelio.SoundBoardActivity";
    /**
     * Set as the id of each playlist this activity builds, both the inline one in onCreate and the
     * seed handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1605877251_619a831663/playlist_3";
    /**
     * The name of the file the playlist manager loads from, saves to and expands into. It is also
     * used for the load intent that goes with a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1605877251_619a831663_playlist.json";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Sentinel meaning "no track". It is the unset value of autoPlayTrack and the value compared
     * against current indexes and service positions.
     */
    private static final int NO_INDEX = -1;
    /**
     * Ids of the two managed dialogs. showDialog with one of them leads to onCreateDialog the
     * first time and to onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Stores the RepeatMode constant's name(), so renaming a constant makes
     * Playlist.RepeatMode.valueOf throw for values saved under the old name.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static boolean _defaultsEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable only delegates to it.
     */
    private static AndromoActivity.ParentChecker _parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen. It must differ from 1, 2 and 3, which are
     * used as runtime-permission request codes for the ringtone, notification and alarm actions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Unlike the keys below it, this one lives in the activity's own preferences (getPreferences)
     * rather than in the saved-state bundle. It holds the first fully visible row.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * This key and the ones after it name entries that onSaveInstanceState writes and onCreate
     * reads back, so a recreated activity can reopen the track-info dialog and restore the title,
     * spinner and refresh state.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * -1 means not looked up yet. onCreate fills it from AppNameHelper, and the share paths use it
     * to build the fallback "listening to" text from the app's name.
     */
    int nameIndex = -1;
    private AudioService audioService;
    /**
     * pendingType holds the context group (1 ringtone, 2 notification, 3 alarm) and pendingIndex
     * the playlist position. Both are kept while a permission prompt or the settings screen is
     * open, and reset to -1 once the flow completes or is refused.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * onStart refreshes this from PodcastPreferences, but the service calls in this class pass the
     * literal 1 as the player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarSwatch;
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingDuration = -536870913;
    /**
     * audioBound becomes true only in onServiceConnected. audioBinding is set as soon as
     * bindService is requested, so a second onStart does not bind again while the connection is
     * still pending; onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Feature switches, all initially true. They gate the matching context-menu entries and their
     * handlers, and shareMenuEnabled decides whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each blink-timer tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from async load
     * callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a pause caused by rotating from a real one.
     */
    private int initialRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private StatusReporter playlistState;
    /**
     * At most one reconcile task is kept. startCacheUpdate cancels the previous one before
     * starting another, and onStop cancels it outright.
     */
    private PlaylistCacheUpdateTask cacheTask;
    /**
     * The track-info dialog's content view, inflated once in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog's sections. Each empty or null string hides its section in
     * onPrepareDialog, and all of them survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog shows. It is parcelled
     * into the saved state, and a non-null value on restore counts as "track info in progress" in
     * onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running detail load. Cancelling the progress dialog or destroying the activity cancels
     * it and nulls this field.
     */
    AsyncLoadTask trackInfoTask;
    /**
     * URI of the last live stream whose detail query failed. isNewTrackInfo compares against it so
     * that stream is answered with empty info instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built inline. It
     * controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0, unless an
     * auto-play index is waiting, which takes priority. onCreate sets it to false.
     */
    private boolean resumePending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While set,
     * onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Only non-null while the refresh item is kept in the menu. startRefreshAnimation and
     * stopRefreshAnimation put a spinner on it or take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner once the refresh item is found and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and carried across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, including error messages, saved so the title view can
     * be refilled after recreation.
     */
    private String statusText;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is used at most once, by
     * whichever of the service connection or refreshAdapter runs with both a playlist and a
     * service, and then reset to NO_INDEX.
     */
    private int autoPlayTrack = NO_INDEX;

    /**
     * Looked up lazily and cached. onStop nulls the seek bar and title references, so the next use
     * finds them again.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Once bound, the activity's playlist and the service's playlist are reconciled before any
     * auto-play. If the service already holds a non-empty playlist that isSamePlaylist reports as
     * ours, the activity adopts the service's instance along with its current index and state. If
     * the service's playlist is empty or missing, ours is handed over. A different, non-empty
     * service playlist is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder localRef) {
            // The binder must be a LocalBinder; this cast throws ClassCastException otherwise. The
            // service reference it yields can be null, which the check below tolerates.
            audioService = (AudioService) ((LocalBinder) localRef).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Taking the service's instance keeps the now-playing row in step with
                        // what is actually playing, and the adapter is pointed at that same
                        // object.
                        playlist = audioPlaylist;
                        audioService.playerType = 1;
                        audioService.setPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlaylistChanged(false);
                }
                // The auto-play index wins over a pending resume. Returning here keeps track 0
                // from also being started, and clearing resumePending stops refreshAdapter from
                // starting it later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = NO_INDEX;
                    resumePending = false;
                    return;
                }
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the last service object, and
            // the null checks elsewhere will not catch a lost connection.
            audioBound = false;
        }
    };

    /**
     * On connect, the service is switched to the shared cache file "audio_cache.dat" unless it
     * already uses it. A separate per-activity cache file is then passed to AudioCacheLoader with
     * the merge-and-delete flag. A true "notfound_" flag for that file name in the service's
     * preferences, or that file already being the current cache, skips the merge. The reconcile
     * task starts last, so it reads the cache just selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder localRef) {
            cacheService = (AudioCacheService) ((LocalBinder) localRef).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "audio_cache.dat";
            String mergeFileName = "Audioplayer_1605877251_619a831663_cache.dat";
            boolean notFound = false;
            if (cacheFileName.length() > 0) {
                // Three cases. The cache is loaded from another named file: it is saved and
                // unregistered first, in the branch below. The cache is loaded but has no current
                // file name: it is switched with true. No cache is loaded: it is switched with
                // false.
                if (cacheService.cache != null) {
                    if (!cacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFileName, true);
                        } else {
                            // Switch caches: persist and unload the current one first
                            cacheService.saveCache(cacheService.currentFile);
                            AudioCacheService.registerMap(cacheService.currentFile, null);
                            cacheService.switchCache(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFileName, false);
                }
            }
            if (mergeFileName.length() > 0) {
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_".concat(mergeFileName), false);
                }
                // A merge is requested only when the file is not known to be missing and is not
                // already the active cache; merging it into itself would load and then delete the
                // active file.
                if (!notFound && !mergeFileName.equals(cacheService.currentFile)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.dormelio.extra.FILENAME", mergeFileName);
                    intent.putExtra("com.dormelio.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // Only runs work once a playlist also exists. If onCreate has not built or loaded one
            // yet, refreshAdapter starts the update later instead.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The status reporter belongs to the bound cache service, so it is dropped along with
            // the connection.
            playlistState = null;
        }
    };

    /**
     * Each tick first applies blinkOn and then flips it. Starting from false, the first tick hides
     * the label and sets true, and the second shows it and sets false. Ticks do nothing while the
     * label has not been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then schedules itself again
     * one second later for as long as the service reports playing. The chain therefore stops by
     * itself when playback stops and must be posted again to resume. A NO_INDEX position sets the
     * bar to -1 and the label to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != NO_INDEX) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's handler;
                        // once the view is dropped in onStop, the progressSeekBar null check ends
                        // the chain at the next run.
                        progressSeekBar.postDelayed(Audioplayer_1605877251_619a831663.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return _parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, so the navigation parent
        // is configured in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1605877251_619a831663_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
     * index, then obtains the playlist. If the manager is idle, an expandable playlist is
     * requested from it and a plain one is built inline. If the manager is already busy, this call
     * only waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1605877251_619a831663_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Looked up at most once per instance; -1 is the "not yet" marker.
        if (nameIndex == -1) {
            nameIndex = AppNameHelper.getNameIndex(this);
        }
        // True when the bundle held an item whose details were still loading. Like
        // showingTrackInfo, it makes the playlist load below use a maximum age of 0.
        boolean showingTrackInfoNow = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showingTrackInfoNow = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 so a dialog saved without a scroll entry opens at the top.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Writes the saved status back into the title view at once, because no service
            // broadcast may arrive to refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // NO_INDEX when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_INDEX);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation starts without a resume request; only the auto-play index can trigger
        // playback on connect.
        resumePending = false;
        // When the manager is already loading or expanding, no second request is sent; its LOADED,
        // NOT_LOADED or EXPANDED broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audioplayer_1605877251_619a831663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. This value goes to the manager as
                // the maximum age of the saved playlist file, and 0 is sent instead when the
                // track-info dialog was showing or loading.
                long maxAge = 86400000L;
                if (showingTrackInfo || showingTrackInfoNow) {
                    maxAge = 0L;
                }
                schedulePlaylistLoad(maxAge);
            } else {
                // Inline build from four parallel resource arrays. They must all be non-null and
                // equally long; otherwise items stays null and the playlist is built without an
                // items list. For example, 3 files, 3 titles, 3 types and 2 descriptions give null
                // items.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = PLAYLIST_ID;
                playlistBuilder.state = Playlist.Builder.State.BUILDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audioplayer_1605877251_619a831663_track_files);
                String[] titles = resources.getStringArray(R.array.Audioplayer_1605877251_619a831663_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audioplayer_1605877251_619a831663_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audioplayer_1605877251_619a831663_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.Builder.State.BUILDING;
                if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null)
                        && (files.length == titles.length) && (files.length == descriptions.length)
                        && (files.length == trackTypes.length)) {
                    playlistBuilder.items = new ArrayList<>(files.length);
                    for (int i = 0, n = files.length; i < n; i++) {
                        // The loop leaves early if the builder's state turns CANCELLED; items
                        // added so far are kept, and the finishing block below is skipped.
                        if (playlistBuilder.state != Playlist.Builder.State.CANCELLED) {
                            // valueOf throws IllegalArgumentException when a type string in the
                            // resources is not exactly the name of an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = files[i];
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            AudioItem item = builder.build();
                            playlistBuilder.items.add(item);
                        } else {
                            break;
                        }
                    }
                }
                // A cancelled build gets neither a timestamp nor the finished state
                if (playlistBuilder.state != Playlist.Builder.State.CANCELLED) {
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.Builder.State.COMPLETE;
                }
                playlistBuilder.type = Playlist.Type.MANUAL;
                // Repeat mode comes from the stored preference (OFF when unset); shuffle mode is
                // SEQUENTIAL, as getShuffleMode returns.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                // Attaches or updates the adapter, restores the saved scroll row, starts cache
                // reconciliation and handles a pending auto-play.
                refreshAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle and are left alone;
            // only a fresh start asks the playlist for them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // During an expansion the refresh spinner is requested now. The menu does not exist
            // yet, so the request is remembered in startProgressWhenReady.
            if (Audioplayer_1605877251_619a831663_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // The reference rotation for onPause's check of whether a pause came from a rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    private static String getSoundboardEventName() {
        // Always yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the playback service with a START action and player type 1, binds the cache service,
     * and registers local receivers for playback state, ringtone results and playlist-manager
     * results. Each step is guarded by its own flag or null check, so repeated onStart calls never
     * bind or register twice; onStop resets those guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!audioBound) && (!audioBinding)) {
            audioBinding = true;
            // Binding with this intent also creates the service (BIND_AUTO_CREATE), and its
            // connection callback then reconciles playlists and handles auto-play.
            Intent intent = new Intent("com.dormelio.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dormelio.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // No in-progress flag exists for this binding, so onStart while a bind is still pending
        // would issue a second bindService.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error. All are
        // handled in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormelio.broadcast.STATE_CHANGED");
            filter.addAction("com.dormelio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormelio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormelio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormelio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results from the ringtone-setting service that setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormelio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dormelio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Actions are namespaced with this activity's class name, so broadcasts from other
        // playlist managers do not reach this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Runs when the activity returns from being stopped. For an expandable playlist it checks the
     * manager's recorded status: EXPANDED runs a new expansion, and SAVED requests a load with a
     * one-day maximum age. Any other status, or a non-expandable playlist, leaves things as they
     * are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audioplayer_1605877251_619a831663_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int swatchResId) {
        // -1 means no swatch was chosen, so the previous value is kept.
        if (swatchIndex != -1) {
            this.toolbarSwatch = swatchIndex;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the service its stop action when something is playing and the display rotation is
     * unchanged since onCreate. A rotation from 0 to 1, for example, fails the equality test, so
     * playback continues across the recreation. Then it saves the scroll row and clears
     * retainingInstance; onRetainCustomNonConfigurationInstance sets it again later when this
     * pause is part of a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Only stop playback when the pause is not caused by a rotation
                if (initialRotation == rotation) {
                    // The stop goes out as a startService intent with the service's own stop
                    // action, so it arrives through the service's command path rather than a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the user leaves the activity, for example with the Home key. Playback stops
     * unless an instance is being retained across a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the reconcile task, unbinds both services, unregisters the three
     * receivers and drops cached views. Every guard flag is reset, so the next onStart binds and
     * registers afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1605877251_619a831663_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving comes first, while the playlist is still current; the manager receives it
            // through the static setter inside savePlaylist.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressSeekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not outlive this stop.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The same stop rule as onUserLeaveHint. Because retainingInstance is set just before
        // destruction on a configuration change, a rotation does not stop playback here.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Nulling these keeps a late callback from seeing this instance as still fetching or
        // bound.
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this while tearing down for a configuration change; the flag stays
        // set until the new instance's lifecycle resets it in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view at save time so a reopened dialog
     * returns to the same spot. The other values are copied from fields even when they are null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The manager's current playlist is first seeded with an item-less
     * playlist carrying this activity's id, modes and owner class. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        // The application context ties the service start to the app rather than to this
        // short-lived activity.
        Intent intent = new Intent("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1605877251_619a831663_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.type = Playlist.Type.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audioplayer_1605877251_619a831663_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dormelio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1605877251_619a831663_track_files);
        intent.putExtra("com.dormelio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1605877251_619a831663_track_titles);
        intent.putExtra("com.dormelio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1605877251_619a831663_track_descriptions);
        intent.putExtra("com.dormelio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1605877251_619a831663_track_types);
        intent.putExtra("com.dormelio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dormelio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row and restarts cache reconciliation. Auto-play or a pending resume starts
     * only when the service is stopped, or is paused on a different playlist, so a playing track
     * is never interrupted. Example: the service is playing another playlist and autoPlayTrack is
     * 2; nothing plays, but the index is still reset to NO_INDEX.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the adapter has data; with no adapter the layout manager would
        // have no rows to scroll to.
        restoreScrollPosition();
        startCacheUpdate();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_INDEX;
            } else {
                // With neither auto-play nor resume pending, this returns before resumePending is
                // touched, leaving it false.
                if (!resumePending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getSoundboardEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the row shows as selected even if playback
     * cannot start. Playback is requested only when the adapter has an item at that position and
     * the service is bound. The full playlist is pushed to the service, then a play intent with
     * the track index is sent. If the connection had dropped, the service is bound again with that
     * same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlaylistChanged(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dormelio.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again instead of reusing a
            // cached reference.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name with commit,
     * which writes synchronously so a quick restart reads the new value. A non-empty message is
     * shown through one reused Toast, so rapid taps replace the text instead of queueing several
     * toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF when the key is
     * missing, the playlist and service fallbacks below only apply when the preferences object
     * itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL, the value it starts with; the fallback chain below only runs when that
     * starting value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored, and throws IllegalArgumentException if the stored name
     * matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the stored row, or to 0 if none is stored. scrollToPosition tolerates an index
     * past the end of a shorter list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a single row taller than the screen; that case is
            // stored as 0.
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == -1) {
                visible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, visible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins the share item as an always-shown action with its icon, or removes it. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode each time the menu opens. ONE_TRACK
     * maps to single and ALL_TRACKS to all; OFF and any other value map to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets isHandled. Unhandled ids, including the repeat entries when no playlist
     * exists and both shuffle entries, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshAdapter can return the list
                // there once the rebuilt playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.share: {
                // The share text is built in order of preference. First comes the service's
                // now-playing text, wrapped in listening_to and skipped if empty or equal to the
                // no_track string, plus the current item's URI when it is shareable. Next comes
                // the local playlist's current item, and last the app name. Example: now playing
                // "Song A" with a shareable URI u gives listening_to("Song A") followed by a space
                // and u.
                String playlistTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        playlistTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (playlistTitle.length() > 0) {
                            playlistTitle = playlistTitle + " ";
                        }
                        playlistTitle = playlistTitle + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != NO_INDEX)) {
                    playlistTitle = getListeningToText(playlist.getCurrentItem());
                }
                // An empty result at this point means neither the service nor the playlist
                // produced anything.
                String textToShare = playlistTitle.length() == 0
                        ? getString(R.string.listening_to, AppNameHelper.getName(this, nameIndex)) : playlistTitle;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                this.startActivity(sendIntent);
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                isHandled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop needs no playlist check; without a bound service it is silently
                    // skipped.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        // Handled items return true without consulting the superclass.
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * False whenever the service is unbound, no local playlist exists, or isSamePlaylist reports
     * the service's playlist as different.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The item id carries the playlist position and the group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, and 6 and 11 to 19 as onContextItemSelected handles them),
     * as onContextItemSelected reads them back. Invalid positions get no menu, and the ringtone
     * entry also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions add no entries, so no menu appears for them.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Track info always; downloads for files on a server; play, pause, stop and restart
            // as the service stands with this row.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Downloadable means cacheable and not a live stream. A missing cache service or item
            // falls back to CacheItem.createDefault(). Current means this row is the current index
            // of the playlist the service is playing and the service is not stopped.
            boolean downloadable = item != null && item.isCacheable() && !item.type.isLiveStream();
            CacheItem cached = cacheService != null && item != null ? cacheService.getCacheItem(item.uri) : CacheItem.createDefault();
            boolean downloading = cached.status == CacheItem.DownloadStatus.QUEUED || cached.status == CacheItem.DownloadStatus.DOWNLOADING;
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
            if (downloadable && !cached.cached && !downloading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Example: the row is current and paused, so the menu gets Resume, Stop and Restart. A
            // non-current row that is cacheable and not yet cached gets Download and play,
            // Download, Play and Restart.
            if (!current) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else if (audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (current || downloadable) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cached.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action, as onCreateItemContextMenu
     * set them. An id of -1 falls to the superclass. Group 6 opens the progress dialog, whose
     * onPrepareDialog starts the detail load. Handled groups return true even when their
     * preconditions fail and nothing happens; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean notifyAdapter = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Setting a system sound needs write-settings access first. If it is
                            // missing, requestWriteSettings keeps the group and position, and
                            // onActivityResult resumes the action after the settings screen.
                            if (canWriteSettings()) {
                                handleContextAction(1, id);
                                break;
                            }
                            requestWriteSettings(1, id);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleContextAction(2, id);
                                break;
                            }
                            requestWriteSettings(2, id);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleContextAction(3, id);
                                break;
                            }
                            requestWriteSettings(3, id);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                // The share text comes from getListeningToText; an item with no
                                // title and no URI gives "", which falls back to the app name.
                                AudioItem shareItem = playlist.getItem(id);
                                if (shareItem != null) {
                                    String name = getListeningToText(shareItem);
                                    String textToShare = name.length() == 0
                                            ? getString(R.string.listening_to, AppNameHelper.getName(this, nameIndex))
                                            : name;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(id);
                            if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                // A fresh request code from RequestCodeGenerator keeps this
                                // PendingIntent from matching and replacing an earlier one, since
                                // PendingIntent identity ignores extras. The load intent gets its
                                // own separate code for the same reason.
                                int playTrackRequestCode = RequestCodeGenerator.next();
                                Playlist curPlaylist = playlist;
                                String title = playItem.title;
                                Intent playIntent = new Intent("com.dormelio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dormelio.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.dormelio.extra.PLAYER_TYPE", 1);
                                if (curPlaylist != null) {
                                    playIntent.putExtra("com.dormelio.extra.PLAYLIST_ID", curPlaylist.id);
                                }
                                playIntent.putExtra("com.dormelio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1605877251_619a831663_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dormelio.extra.TITLE", title);
                                }
                                // The play intent carries a pending load of the saved playlist
                                // file plus the manager's action prefix, so the play request can
                                // be carried out even when this activity no longer exists.
                                Intent loadIntent = Audioplayer_1605877251_619a831663_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.dormelio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, playTrackRequestCode, playIntent, 0);
                                if (pendingPlayTrackIntent != null) {
                                    // The download is handed to the bound cache service, or, when
                                    // it is not bound, sent as a DOWNLOAD intent with autoplay
                                    // set. Either way the wrapped play intent fires once the file
                                    // is ready.
                                    if (cacheService != null) {
                                        cacheService.startDownload(playItem.uri, false, true, pendingPlayTrackIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dormelio.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dormelio.extra.FROM_URI", playItem.uri);
                                        downloadIntent.putExtra("com.dormelio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dormelio.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                                        startService(downloadIntent);
                                    }
                                    getSoundboardEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(id);
                            // The same eligibility test as the menu: cacheable and not a live
                            // stream.
                            if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.dormelio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dormelio.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.dormelio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem cancelItem = playlist.getItem(id);
                            if (cancelItem != null) {
                                String uri = cancelItem.uri;
                                // The status is checked again because the download may have
                                // finished since the menu was built. Only a queued or running
                                // download gets a cancel, sent with the URI, a timestamp and the
                                // active cache file name.
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.DownloadStatus status = cacheService.cache.getStatus(uri);
                                    if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.dormelio.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.dormelio.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.dormelio.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.dormelio.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 14:
                        // Play and Resume both call playTrack with this index; resuming a paused
                        // row therefore sends a fresh play request rather than a separate resume
                        // action.
                        playTrack(id);
                        getSoundboardEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(id);
                        getSoundboardEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing; otherwise the selection is consumed
                        // without effect.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setPlaylistChanged(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setPlaylistChanged(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Restart resets the stored progress for this row's URI to 0. When the row
                        // is the one playing, playback is also stopped first. A row that is not
                        // playing is reset only when the cache service is bound, and the list is
                        // redrawn only if something was reset.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 1;
                                audioService.setPlaylistChanged(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(id), 0);
                                }
                                notifyAdapter = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                                notifyAdapter = true;
                            }
                            if (notifyAdapter) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem deleteItem = playlist.getItem(id);
                            if (deleteItem != null) {
                                // Deleted through the bound service when possible, otherwise
                                // through a DELETE intent to the same service.
                                if (cacheService != null) {
                                    cacheService.deleteCache(deleteItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.dormelio.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dormelio.extra.FROM_URI", deleteItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem infoItem = playlist.getItem(id);
                if (infoItem != null) {
                    gettingTrackInfo = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setting a sound also needs write access to external storage. With the permission granted,
     * the sound is set at once and the pending fields are cleared. Otherwise the request goes out
     * with the context group as its request code, so onRequestPermissionsResult can map 1, 2 and 3
     * back to ringtone, notification and alarm; when Android suggests a rationale, the choice
     * dialog comes first. The pending fields stay set until the result arrives.
     */
    private void handleContextAction(int contextGroup, int index) {
        this.pendingType = contextGroup;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1605877251_619a831663.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showChoiceDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextGroup);
            return;
        }
        switch (contextGroup) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; it tells OK from Cancel through the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 come from handleContextAction. grantResults can be empty when the prompt was
     * dismissed, and then nothing is set. The pending fields are cleared whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks before opening the system screen that lets this package modify system settings. The
     * pending group and position stay stored while that screen is open, and onActivityResult
     * continues with REQUEST_WRITE_SETTINGS. Declining or cancelling the dialog clears them.
     */
    private void requestWriteSettings(int contextGroup, int index) {
        this.pendingType = contextGroup;
        this.pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.dormelio"));
                        Audioplayer_1605877251_619a831663.this.startActivityForResult(startIntent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) this access is granted at install time, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * May be called from an async load callback. Clearing the task and item happens at once, while
     * all dialog and field work is posted to the main-thread handler. Null or empty info gives
     * just the item title and no server section. Otherwise the song title is appended after two
     * line separators, for example "Radio\n\nTune", and a server section lists status, listeners,
     * peak, maximum and bitrate. Artist, album and year are cleared, so onPrepareDialog hides
     * those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by reference, so only that exact instance, as
                    // passed by the failure paths, counts as empty here.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String shoutCastAdditionalText;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus is shown as online and zero as offline.
                        if (info.serverStatus != 0) {
                            shoutCastAdditionalText = getString(R.string.metadata_status_online);
                        } else {
                            shoutCastAdditionalText = getString(R.string.metadata_status_offline);
                        }
                        shoutCastAdditionalText += newLine;
                        shoutCastAdditionalText += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutCastAdditionalText += newLine;
                        shoutCastAdditionalText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutCastAdditionalText += newLine;
                        shoutCastAdditionalText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutCastAdditionalText += newLine;
                        shoutCastAdditionalText += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutCastAdditionalText;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the stream remembered as failing; onPrepareDialog then shows
     * empty info without querying again.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them. That is
     * why the progress dialog is removed rather than dismissed once loading ends, so the next
     * request builds a fresh one. OK and cancel on the info dialog both clear showingTrackInfo, so
     * it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running load and discards both the item and the
                // dialog. The null check skips all of it if the load has already delivered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the title, falling back to track_has_no_title, and five
     * sections. Each section is artist, album, year, server stats or description, and a heading,
     * divider and text are shown together only when its string is non-empty. For the progress
     * dialog, preparing it is what starts the load, so each showDialog(DIALOG_GETTING_TRACK_INFO)
     * launches a fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoArtist);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                sectionTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoAlbum);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                sectionTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoYear);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoShoutcast);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                sectionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoDescription);
                        sectionTextView.setVisibility(View.VISIBLE);
                        // The scroll restore sits inside the description branch, so a dialog
                        // without a description always opens at the top.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem aItem = gettingTrackInfo;
            if (aItem != null) {
                // A live stream not marked as failing is queried with ShoutcastInfoTask, and a
                // failure marks it in lastBadHtml. A marked stream gets empty info straight away.
                if (aItem.type.isLiveStream()) {
                    if (isNewTrackInfo(aItem.uri)) {
                        gettingTrackInfo = aItem;
                        OnAsyncLoadListener listener = new OnAsyncLoadListener() {
                            @Override
                            public final void onAsyncLoadResult(AsyncLoadTask loadTask, TaskResult result) {
                                Object data = loadTask.getResult();
                                if (result == TaskResult.OK && data instanceof TrackInfo) {
                                    showTrackInfo(aItem, (TrackInfo) data);
                                } else {
                                    // Remember the stream so it is not queried again
                                    lastBadHtml = aItem.uri;
                                    showTrackInfo(aItem, TrackInfo.empty());
                                }
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{aItem.uri});
                        return;
                    }
                    showTrackInfo(aItem, TrackInfo.empty());
                    return;
                }
                gettingTrackInfo = aItem;
                OnAsyncLoadListener listener = new OnAsyncLoadListener() {
                    @Override
                    public final void onAsyncLoadResult(AsyncLoadTask loadTask, TaskResult result) {
                        Object data = loadTask.getResult();
                        if (result == TaskResult.OK && data instanceof TrackInfo) {
                            showTrackInfo(aItem, (TrackInfo) data);
                        } else {
                            showTrackInfo(aItem, TrackInfo.empty());
                        }
                    }
                };
                // Bundled assets are opened as file descriptors under the playlist's folder, for
                // example folder "sounds" and URI "a.mp3" give "sounds/a.mp3", while an empty or
                // null folder uses the URI alone. Other items are fetched by URL.
                if (aItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = aItem.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{aItem.uri});
                return;
            }
            // Reached when no item is waiting, for example when the dialog is shown again after
            // the fetch was cleared; the spinner is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audioplayer_1605877251_619a831663.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is decided by canWriteSettings rather than resultCode. With access granted,
        // the stored action resumes through handleContextAction, which may still ask for the
        // storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    handleContextAction(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, a device without
        // voice radio, counts as not a phone.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order, each ending with a toast: external storage must be mounted, a playlist
     * must exist, the index must be valid, the item must not be a live stream, and a ringtone
     * additionally needs a phone. The item, playlist folder and sound type then go to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem aItem = null;
                if (playlist.isValidIndex(index)) {
                    aItem = playlist.getItem(index);
                }
                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dormelio.SetRingtoneService.AUDIO_ITEM", aItem);
                        intent.putExtra("com.dormelio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dormelio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Gives the sound-type name used in the failure toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A titled item becomes its title plus any non-empty artist, album and year in parentheses,
     * followed by the URI when it is shareable. Example: "Song" with artist "A", no album and year
     * "1999" gives "Song (A, 1999)". An untitled item uses just its URI. A non-empty result is
     * wrapped in listening_to; an empty one is returned as "" so callers can fall back to the app
     * name.
     */
    private String getListeningToText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (!trackItem.hasShareableUri()) {
                    text = title;
                } else {
                    text = (title.length() > 0 ? title + " " : title) + trackItem.uri;
                }
            } else {
                String mediaUrl = trackItem.uri;
                if ((mediaUrl != null) && (mediaUrl.length() > 0)) {
                    text = trackItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Transport buttons. Play pushes the playlist and starts its current index, or 0 without a
     * playlist; pause and stop forward to the service. Previous and next go to the service only
     * when it is playing this playlist; otherwise they move the local selection and redraw the
     * rows, or show a toast when no playlist exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0 of whatever playlist
                    // setPlaylist left it with.
                    intent.putExtra("com.dormelio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dormelio.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing the new mode with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu in place, an indeterminate ProgressBar replaces the refresh icon. Before the
     * menu exists, the request is only recorded for onCreateOptionsMenu to carry out.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Setting a null action view restores the item's normal icon.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file and passes it the maximum age in
     * milliseconds. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
     * triggers a full expansion.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1605877251_619a831663_PlaylistManager.class);
        intent.putExtra("com.dormelio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dormelio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1605877251_619a831663_PlaylistManager.class);
        intent.putExtra("com.dormelio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static setter rather than the intent, so it
        // must be set before the service starts and reads it.
        Audioplayer_1605877251_619a831663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so onSaveInstanceState still carries it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean fileExists(String fileName) {
        // False when the cache service is unbound or the name is empty; otherwise the file is
        // resolved through the service's cache path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of the playlist's items off the main thread, once the cache
     * service is bound.
     */
    private void startCacheUpdate() {
        // A no-op until both the cache service and a playlist exist. It is called from both the
        // cache connection and refreshAdapter, and whichever runs second finds both present and
        // does the work.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheUpdateTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Everything below compares the service's playlist with the activity's current one
                // and, when they differ, re-points the new playlist at the item the service is
                // actually playing.
                Playlist.checkState();
                Playlist localPlaylist = playlist;
                boolean isSame;
                if (localPlaylist != audioPlaylist) {
                    if (localPlaylist != null) {
                        // Field-by-field equality, used when the two are separate objects; any
                        // difference means the service's index may not correspond to the local
                        // list.
                        isSame = ObjectUtils.equal(audioPlaylist.title, localPlaylist.title)
                                && ObjectUtils.equal(audioPlaylist.id, localPlaylist.id)
                                && ObjectUtils.equal(audioPlaylist.type, localPlaylist.type)
                                && ObjectUtils.equal(audioPlaylist.folder, localPlaylist.folder)
                                && ObjectUtils.equal(audioPlaylist.shuffleMode, localPlaylist.shuffleMode)
                                && ObjectUtils.equal(audioPlaylist.expandState, localPlaylist.expandState)
                                && ObjectUtils.equal(audioPlaylist.repeatMode, localPlaylist.repeatMode)
                                && ObjectUtils.equal(audioPlaylist.timestamp, localPlaylist.timestamp)
                                && ObjectUtils.equal(audioPlaylist.items, localPlaylist.items)
                                && ObjectUtils.equal(audioPlaylist.resourceName, localPlaylist.resourceName);
                    } else {
                        isSame = false;
                    }
                } else {
                    isSame = true;
                }
                if (!isSame) {
                    // An unrelated service playlist is left alone: the method returns before
                    // setPlaylist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = audioPlaylist.getCurrentIndex();
                    // The service's own index is reused when it still points at the item being
                    // played. Otherwise the new list is searched, first by equals and then by a
                    // case-insensitive URI match. Example: a playing "A.MP3" found as "a.mp3" at
                    // position 4 makes 4 the new current index.
                    if (pos == NO_INDEX || !AudioItem.isSame(audioPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = NO_INDEX;
                            if (newPlaylist.items != null && currentItem != null) {
                                for (int ii = 0, n = newPlaylist.items.size(); ii < n; ii++) {
                                    if (currentItem.equals(newPlaylist.items.get(ii))) {
                                        pos = ii;
                                        break;
                                    }
                                }
                            }
                            if (pos == NO_INDEX) {
                                String url = currentItem.uri;
                                if (newPlaylist.items != null && url != null) {
                                    for (int ii = 0, n = newPlaylist.items.size(); ii < n; ii++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(ii).uri)) {
                                            pos = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            pos = NO_INDEX;
                        }
                    }
                    // A position that is still NO_INDEX, or past the end of the new list, leaves
                    // the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's resume position is copied over so handing over the new playlist
                // does not lose the playback offset.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dormelio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dormelio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist while keeping the user's repeat and
     * shuffle modes, sync it into the service, refresh the list, and push it to the service if the
     * service had no playlist or the same one. LOADED also saves it, and EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion. For ERROR, only an expansion failure stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because it compares the
                // service's playlist with the old one.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // The modes are read before replacing the playlist; otherwise getRepeatMode could
                // fall back to the values stored in the loaded file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1605877251_619a831663_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the adopted playlist back through the manager, with the current modes
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1605877251_619a831663_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dormelio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the service is playing this activity's playlist. A state change redraws
     * the rows, a position broadcast moves the seek bar and time label, and an error's message is
     * shown in the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dormelio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormelio.extra.STATE");
                intent.getIntExtra("com.dormelio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dormelio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // Defaults to 0 when the extra is missing, which resets the bar to the start.
                    int seekPosition = intent.getIntExtra("com.dormelio.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.dormelio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.dormelio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dormelio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dormelio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with storage and playback off the main thread. owner
     * must be set before execute, since doInBackground reads its playlist and services. The
     * Boolean result reports whether any record changed, and onPostExecute redraws the list only
     * then.
     */
    final class PlaylistCacheUpdateTask extends AsyncTask {
        Audioplayer_1605877251_619a831663 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, so a task replaced by startCacheUpdate cannot
            // overwrite a newer one's refresh.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as mounted because existence checks only need to read.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isConnected = ConnectivityChecker.isConnected();
                // With the service bound: a cached flag whose file is gone, or storage unmounted,
                // is cleared, and DOWNLOADED becomes cached or falls back to NONE. Queued items
                // download when online. PLAYING or STREAMING on any row that is not current
                // becomes STOPPED. The current row takes PLAYING, STREAMING or PAUSED from the
                // service.
                if (owner.audioService != null) {
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, a placeholder item stands in for the
                        // current one, so no row is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int n = owner.playlist.size();
                    for (int ii = 0; (ii < n) && (!isCancelled()); ii++) {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are normalized and compared ignoring case, so two spellings
                                // of the same address match.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            // Only items the cache service reports as ready have their record read
                            // and adjusted; other items can still get the playback status below.
                            if (owner.cacheService.isReady(url)) {
                                CacheItem cachedItem = owner.cacheService.getCacheItem(url);
                                if (cachedItem.cached) {
                                    if (!(isMounted && owner.fileExists(cachedItem.fileName))) {
                                        owner.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (isMounted && owner.fileExists(cachedItem.fileName)) {
                                        owner.cacheService.setCached(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus status = cachedItem.status;
                                if (isConnected && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrent)) {
                                    owner.cacheService.setStatus(url, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.DownloadStatus.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A current row that is neither playing nor paused keeps
                                        // its record, and the skip also avoids marking the pass as
                                        // changed.
                                        continue;
                                    }
                                    owner.cacheService.setStatus(url, CacheItem.DownloadStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the storage checks run: stale cached flags are
                    // cleared and DOWNLOADED records are resolved to cached or NONE. Nothing is
                    // queued or marked as playing.
                    int n = owner.playlist.size();
                    for (int ii = 0; (ii < n) && (!isCancelled()); ii++) {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isReady(url)) {
                                CacheItem cachedItem = owner.cacheService.getCacheItem(url);
                                if (cachedItem.cached) {
                                    if (isMounted && owner.fileExists(cachedItem.fileName)) {
                                        // A cached record whose file is still there is correct as
                                        // is and does not count as a change.
                                        continue;
                                    }
                                    owner.cacheService.setCached(url, false);
                                } else {
                                    if (cachedItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMounted && owner.fileExists(cachedItem.fileName)) {
                                        owner.cacheService.setCached(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
