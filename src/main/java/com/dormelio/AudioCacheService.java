package com.dormelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files and keeps track of which files are cached in the audio cache
 * directory.  It handles download notifications and rebroadcasts cache events to local clients.
 */
public class AudioCacheService extends Service implements StatusReporter
{
    /**
     * Default size passed to newly created cache maps.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The LocalBroadcastManager associated with onCreate's context.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The current audio filename.
     */
    String currentFile = "";

    /**
     * The listener for dealing with deleted files.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleted(String from, String to, boolean deletedFiles) {
            if (deletedFiles) {
                broadcastDeleted(from, to);
            } else {
                // A failed delete is reported as an error against from, with to in the message.
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * The currently active cache map within the service.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * The time the cache last changed.  The cache is only saved if it has changed since the last save.
     */
    private long lastRequestTime;

    /**
     * The time the audio cache was last saved.
     */
    private long lastSavedTime;

    /**
     * The name of the cache file currently being saved.
     */
    private String savingFile;

    /**
     * The time the save of savingFile started.
     */
    private long savingTime;

    /**
     * The name of the cache file currently being loaded.
     */
    private String loadingFile;

    /**
     * The name of the audio file to load as soon as the current save operation has finished.
     */
    private String pendingLoad = "";

    /**
     * A static map of all known AudioCacheMaps managed by the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A set of downloads currently in progress.
     */
    private Set<String> pendingDownloads;

    /**
     * The manager for handling notifications.
     */
    private NotificationManager notificationManager;

    /**
     * A handle to the download progress broadcast receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A handle to the save completed broadcast receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A handle to the load completed broadcast receiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A handle to the audio cache update broadcast receiver.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * An external listener that wishes to be notified directly when a file cache state changes.
     */
    private StatusCallback externalListener;

    /**
     * A notification builder used to create notifications for the service.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The number of active downloads.  Used to decide when to stop the foreground task.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //The following is required to post a notification on Android Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground posts on it on Android O and later.
            // Its id matches NOTIFICATION_CHANNEL used by the builder. IMPORTANCE_LOW, with
            // lights, vibration and badge off, keeps the download notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Create a default cache.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initializer for cache runs before statusCallback is assigned, because
        // statusCallback is declared further down in the class, so the default map starts with a
        // null status callback. It is attached here instead.
        cache.statusCallback = statusCallback;

        // Each receiver is registered at most once. onDestroy unregisters it and resets the field
        // to null.
        if (downloaderReceiver == null) {
            //Register a receiver for download completion.
            IntentFilter downloadCompletedFilter = new IntentFilter("com.dormelio.FileDownloader.broadcast.DOWNLOADED");
            downloadCompletedFilter.addAction("com.dormelio.FileDownloader.broadcast.DOWNLOADING");
            downloadCompletedFilter.addAction("com.dormelio.FileDownloader.broadcast.PROGRESS");
            downloadCompletedFilter.addAction("com.dormelio.FileDownloader.broadcast.CANCELLED");
            downloadCompletedFilter.addAction("com.dormelio.FileDownloader.broadcast.ERROR");
            downloadCompletedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadCompletedFilter);
            }
        }

        if (saverReceiver == null) {
            //Register receiver for save updates.
            IntentFilter saveCompletedFilter = new IntentFilter("com.dormelio.AudioCacheSaver.broadcast.SAVED");
            saveCompletedFilter.addAction("com.dormelio.AudioCacheSaver.broadcast.CANCELLED");
            saveCompletedFilter.addAction("com.dormelio.AudioCacheSaver.broadcast.ERROR");
            saveCompletedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveCompletedFilter);
                // Starts empty so the first save of any filename is not skipped by startSave's
                // guard.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            //Register receiver for load updates.
            IntentFilter loadCompletedFilter = new IntentFilter("com.dormelio.AudioCacheLoader.broadcast.LOADED");
            loadCompletedFilter.addAction("com.dormelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadCompletedFilter.addAction("com.dormelio.AudioCacheLoader.broadcast.CANCELLED");
            loadCompletedFilter.addAction("com.dormelio.AudioCacheLoader.broadcast.ERROR");
            loadCompletedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadCompletedFilter);
                // Starts empty so the first load of any filename is not skipped by loadCache's
                // guard.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            //Register receiver for cache updater results.
            IntentFilter cacheUpdaterFilter = new IntentFilter("com.dormelio.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterFilter.addAction("com.dormelio.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterFilter.addAction("com.dormelio.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, cacheUpdaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // With START_NOT_STICKY below, the system does not restart the service with a null intent
        // after killing it.
        if (action.equals("com.dormelio.AudioCache.action.START")) {
            //Do nothing
        }

        else if (action.equals("com.dormelio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dormelio.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only while hasPendingSave() is true. Otherwise it
            // always runs, subject to startSave's guards.
            if (!onlyIfChanged || hasPendingSave()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.dormelio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
            // Same fallback to currentFile as SAVE_CACHE. An empty result makes loadCache do
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        }

        else if (action.equals("com.dormelio.AudioCache.action.SET_ITEM")) {
            //Nothing to do.
        }

        else if (action.equals("com.dormelio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dormelio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dormelio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormelio.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.dormelio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
            deleteCache(fromUri);
        }

        //Don't restart the service automatically if it gets killed.
        return START_NOT_STICKY;
    }

    /**
     * Ensures that the notification is showing while downloads are being performed.
     * @param notification The current notification.
     */
    private void showNotification(Notification notification) {
        // Every call increments the count, and each DOWNLOADED, CANCELLED or ERROR for a download
        // counted as this service's decrements it. The foreground state ends only when the count
        // reaches zero. startForeground reuses one id, so repeated calls update a single
        // notification rather than adding more.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Save the current active audio cache if there HAS been a change since the current cache's last
     * save.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Save the current active audio cache to the specified file.
     * @param filename The filename of the current audio.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Save an audio cache map to the specified file.
     * @param filename The filename corresponding to the AudioCacheMap.
     * @param cacheMap The AudioCacheMap to save.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // A save is skipped for an empty name, a null map, or while the same filename is already
        // being saved. A different filename is not blocked. Starting a save for B while A is
        // saving replaces savingFile, so A's completion broadcast is then ignored.
        if (filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is registered first to make
            // findMap(filename) return it.
            registerMap(filename, cacheMap);
            serviceIntent.putExtra("com.dormelio.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            // On Android O and later, startForegroundService requires the started service to call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Load an audio cache map from a file.
     * @param filename The cache file to use.
     */
    final void loadCache(String filename) {
        // Same guard as startSave: one load per filename at a time. loadingFile is cleared by
        // CANCELLED, FILE_NOT_FOUND or ERROR for that name, or by LOADED when the name matches
        // currentFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.dormelio.extra.FILENAME", filename);
            loadingFile = filename;
            startService(serviceIntent);
            if (filename.equals(pendingLoad)) {
                //We started a cache load, so a pending load request has just been satisfied.
                pendingLoad = "";
            }
        }
    }

    /**
     * Associate an AudioCacheMap with its corresponding audio filename.
     * @param filename The corresponding audio filename.
     * @param map The AudioCacheMap that corresponds to the filename, or null to remove the association.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // Maps are keyed by filename in a static ConcurrentHashMap created on first use, so
        // registrations are shared by all instances and survive onDestroy. Null or empty filenames
        // are ignored, and a null map removes the entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Given the audio filename, return the corresponding AudioCacheMap.
     * @param filename The audio filename.
     * @return The AudioCacheMap that corresponds to the filename, or null
     * if the audio filename is unknown.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Make the cache for the given file the active cache.  If no cache is known for the file, a new
     * one is created and loaded.
     * @param filename The current audio file.
     * @param merge If true, the previously active cache is merged into the found cache.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            //Create the cache from scratch.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusCallback = statusCallback;
            // Registered before the load starts so findMap(filename) finds this map while the load
            // is in flight.
            registerMap(filename, cache);
            loadCache(filename);
        } else {
            // The found map may have been registered while wired to another owner, so both
            // callbacks are re-pointed at this instance before it becomes active. The merge is
            // skipped when the map already is the active cache, so a map is never merged into
            // itself.
            map.deleteCallback = deleteListener;
            map.statusCallback = statusCallback;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set last. Download results compare their AUDIO_CACHE_FILENAME against this value to
        // decide whether they belong to the active cache.
        currentFile = filename;
    }

    /**
     * Returns whether there are pending audio cache changes since the last save.
     * @return If true, there are audio cache changes since the last save.
     */
    private boolean hasPendingSave() {
        // lastRequestTime is stamped by statusCallback and by completed cache loads. lastSavedTime
        // is set only when the saver reports SAVED for savingFile, to the time that save started.
        // Example: a status change at 1000 ms after a save started at 900 ms gives 1000 > 900, so
        // a save is due. A save started at 1100 ms clears it once its SAVED arrives.
        return lastRequestTime > lastSavedTime;
    }

    /**
     * Add a file to the set of pending downloads.
     * @param fromUri The file's download path.
     */
    private void addPendingDownload(String fromUri) {
        // The set is dropped to null whenever it empties and is recreated here on demand.
        // isPending treats null as empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Whether a file's download is currently active.
     * @param fromUri The file's download path.
     * @return If true, the file's download is active.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download a file if it isn't already cached.
     * @param uri The uri of the file to cache.
     * @return True if the file is cached, already downloading, or a download was started.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder serves every notification, so fields set by a progress update persist.
        // startDownload resets only the content text, to an empty string. setOnlyAlertOnce keeps
        // repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading)) //Title of the notification
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Download a file if it isn't already cached.
     * @param fromUri The uri of the file to cache.
     * @return True if the file is cached, already downloading, or a download was started.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // An already-tracked URI returns true without a new notification or a second download.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // overwrite only bypasses this check. A cached entry whose file is missing on disk
                // falls through to a fresh download.
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        //File is already downloaded.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }

                // When offline and the file wasn't found in the cache, nothing is queued and the
                // result stays false.
                if (!result && ConnectivityChecker.isConnected()) {
                    //Download the file.
                    cache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                    File dirs = new File(cache.getCacheDirectory());
                    dirs.mkdirs();
                    // The new filename is recorded before getPath is read for TO_PATH below, so
                    // the path reflects it.
                    String filename = cache.createFilename(fromUri);
                    cache.setFilename(fromUri, filename);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.dormelio.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.dormelio.extra.TO_PATH", cache.getPath(fromUri));
                    serviceIntent.putExtra("com.dormelio.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.dormelio.extra.AUTOPLAY", autoplay);
                    // Tags the request so the receiver can tell whether the result belongs to the
                    // active cache or must be forwarded to AudioCacheUpdater.
                    serviceIntent.putExtra("com.dormelio.extra.AUDIO_CACHE_FILENAME", currentFile);
                    serviceIntent.putExtra("com.dormelio.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.dormelio.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.dormelio.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.dormelio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    //Show the download notification and run in the foreground.
                    Notification notification = getNotificationBuilder()
                            .setContentText("") //Text in the notification
                            .build();
                    // Only a download that starts is counted, so one found in the cache or refused
                    // offline leaves the foreground state as it was.
                    showNotification(notification);
                    startService(serviceIntent);
                    // Tracked only after the downloader has been started. DOWNLOADING adds the URI
                    // again, which changes nothing because the set holds no duplicates.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }

        return result;
    }

    public final boolean deleteCache(final String uri) {
        boolean result = false;
        // Returns false without doing anything when offline or when the URI isn't marked cached.
        // Otherwise it returns true, even though the file deletion completes later.
        if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    //The file is deleted asynchronously; the cache entry is reset once deletion succeeds.
                    FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean deletedFile) {
                            if (deletedFile) {
                                // Runs when the asynchronous delete finishes: the entry is reset
                                // and DELETED is broadcast only if the file was really removed.
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.DownloadStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDelete.execute(path);
                } else {
                    // A file already missing on disk is reset at once, without a DELETED
                    // broadcast.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.DownloadStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.createDefault();
    }

    public final boolean isReady(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    public final void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressStatus(String uri, int progress, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getName(String uri) {
        return cache != null ? cache.getName(uri) : "";
    }

    @Override
    public void onDestroy() {
        //Unregister broadcast receivers.
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so this instance never sees the
            // SAVED broadcast for that save and lastSavedTime is not updated by it.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged below matters: startSave skips a filename
            // equal to savingFile, so a save still marked as running for currentFile would
            // otherwise block this final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save any pending changes before shutting down.
        saveIfChanged();

        //Clear any callback.
        if (cache != null) {
            // Maps outlive the service in the static cacheMaps, so both callbacks are detached to
            // keep them from calling into this destroyed instance.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //Returning true causes onRebind to be called when a client binds again.
        return true;
    }

    /**
     * The callback used when the cache is updated.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void setStatus(String uri, CacheItem.DownloadStatus status) {
            // Every status change marks the cache as changed for hasPendingSave. It is also
            // rebroadcast locally and passed to externalListener.
            lastRequestTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (externalListener != null) {
                externalListener.setStatus(uri, status);
            }
        }
    };

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A receiver for FileDownloader broadcast intents.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean requestFromCurrentFile = false;
            String filename = intent.getStringExtra("com.dormelio.extra.AUDIO_CACHE_FILENAME");
            // Results are applied to the active cache when tagged with currentFile or when the URI
            // already has an entry there. Otherwise they are not applied here.
            if (filename != null && filename.equals(currentFile)) {
                requestFromCurrentFile = true;
            }
            if ("com.dormelio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestFromCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dormelio.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);

                        //Track this active download.
                        addPendingDownload(fromUri);

                        //Rebroadcast to audio player clients within this application.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dormelio.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.dormelio.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.dormelio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestFromCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dormelio.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

                        // Handle 'autoplay' behavior.
                        boolean autoplay = intent.getBooleanExtra("com.dormelio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormelio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped. The DOWNLOADED
                                    // handling continues either way.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Do nothing.
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads below. After
                        // removal isPending would return false, and a tracked download would no
                        // longer decrement activeDownloads.
                        boolean currentlyDownloading = (requestFromCurrentFile || isPending(fromUri));

                        //Stop tracking this download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Rebroadcast to audio player clients within this application.
                        broadcastDownloaded(fromUri, toPath);

                        if (currentlyDownloading) {
                            //This service was downloading the requested file, so decrement the active count.
                            activeDownloads--;
                            // Clamped at zero because a decrement can happen without a matching
                            // showNotification call. Any broadcast tagged with currentFile counts
                            // as this service's download.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once no downloads remain, pending status changes are saved and
                                // the notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //The download belongs to another cache file, so have the updater record it there.
                    if (!requestFromCurrentFile) {
                        // Downloads tagged with another cache file are handed to AudioCacheUpdater
                        // with the key and the path. This also runs when the URI was found in the
                        // active cache. Nothing is sent if the filename, URI or path is empty.
                        String toPath = intent.getStringExtra("com.dormelio.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent(
                                        "com.dormelio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                    //Include the extras of the received intent, then add the
                                    //ones specific to setting downloaded status.
                                    if (intent != null) {
                                        // Copied first so the explicit puts below take precedence
                                        // on shared keys such as AUDIO_CACHE_FILENAME. AUTOPLAY
                                        // and AUTOPLAY_INTENT travel along with the other extras.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.dormelio.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.dormelio.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.dormelio.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.dormelio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestFromCurrentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dormelio.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.dormelio.extra.TOTAL_BYTES", 0L);

                        //Show only the last path segment.
                        String displayName = "";
                        String toPath = intent.getStringExtra("com.dormelio.extra.TO_PATH");
                        if (toPath != null) {
                            // Example: "/data/cache/a1.mp3" shows "a1.mp3". A backslash is
                            // searched for only when there is no '/', and a path with neither is
                            // shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = toPath.substring(index+1);
                            } else {
                                displayName = toPath;
                            }
                        }

                        //Update the progress shown on the notification bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName) //Text in the notification
                                .setProgress((int) totalBytes, (int) progressBytes, false) //Create progress bar
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dormelio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestFromCurrentFile || cache.contains(fromUri)) {
                        //Record cancellation.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);

                        // Read before the removal below, for the same reason as in DOWNLOADED.
                        boolean currentlyDownloading = (requestFromCurrentFile || isPending(fromUri));

                        if (currentlyDownloading) {
                            //This service was downloading the requested file, so remove it.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dormelio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestFromCurrentFile || cache.contains(fromUri)) {
                        //Record error.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);

                        //Rebroadcast to audio player clients within this application.
                        String errorMessage = intent.getStringExtra("com.dormelio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            //retransmit
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Local clients get the downloader's message under ERROR_MESSAGE,
                            // as broadcastErrorMessage sends it, with the URI under FILE.
                            broadcastIntent.putExtra("com.dormelio.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.dormelio.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        boolean currentlyDownloading = (requestFromCurrentFile || isPending(fromUri));

                        if (currentlyDownloading) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormelio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                // Broadcasts for any name other than savingFile are ignored, including one for a
                // save superseded by a later startSave.
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the time the save started, so a status change made while it
                    // ran still counts for hasPendingSave.
                    lastSavedTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dormelio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    //Process any load that was requested while the save was running.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        //Clear the pending load so it isn't requested again.
                        pendingLoad = "";
                    }
                }
            }

            else if ("com.dormelio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    //Process any load that was requested while the save was running.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        //Clear the pending load so it isn't requested again.
                        pendingLoad = "";
                    }
                }
            }

            else if ("com.dormelio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    //Process any load that was requested while the save was running.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        //Clear the pending load so it isn't requested again.
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Helper function to store a flag for a file that was NOT able to read an audio cache file.
     * @param context The context whose preferences are used.
     * @param filename The cache file that wasn't found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Stored under "notfound_" plus the filename in the "AudioCacheService"
                    // preferences. apply() writes asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormelio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dormelio.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // Merge-and-delete applies only to a file other than currentFile that
                        // already has a registered map. The active cache is merged into that map,
                        // the map becomes active under currentFile, and the old file on disk and
                        // its registration are removed. Nothing is broadcast if the map isn't
                        // found.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            //Merge the current cache into the loaded one and make it the active cache.
                            AudioCacheMap map = findMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteListener;
                                map.statusCallback = statusCallback;

                                //merge
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }

                                //switch
                                cache = map;
                                // Registered under currentFile, not filename, because the
                                // filename entry is removed below.
                                registerMap(currentFile, cache);
                                //clear existing: merge and delete
                                File file = getFileStreamPath(filename);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean deletedFile) {
                                            //The result is ignored.
                                        }
                                    });
                                    fileDelete.execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                //Remove from the shared pool of audiocache maps.
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marks the merged cache as changed so hasPendingSave allows it to be
                            // saved.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        //Only switch if the loaded cache belongs to the current audio file.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoad)) {
                                //We started a cache load, so a pending load request has just been satisfied.
                                pendingLoad = "";
                            }

                            // Marks the switched cache as changed so the next conditional save
                            // writes it.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }

            else if ("com.dormelio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if ("com.dormelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormelio.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode a missing file is only recorded. loadingFile is left
                // unchanged and no error is broadcast.
                if (mergeAndDelete) {
                    //Remember that this cache file wasn't found.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            else if ("com.dormelio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormelio.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are not reported and leave loadingFile unchanged.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormelio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dormelio.extra.PATH");

                    //Handle autoplay behavior.
                    boolean autoplay = intent.getBooleanExtra("com.dormelio.extra.AUTOPLAY", false);
                    // Autoplay fires whether or not this instance tracked the download. Only
                    // downloads tracked here release a pending entry and the active count. Others
                    // are still rebroadcast as DOWNLOADED.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormelio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Do nothing.
                            }
                        }
                    }

                    //check if this was a pending download
                    if (isPending(fromUri)) {
                        //Stop tracking this download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Rebroadcast to audio player clients within this application.
                        broadcastDownloaded(fromUri, toPath);

                        //Decrement active download status.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //Someone else's pending download.  Send on this request.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            else if ("com.dormelio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only handle if it was a pending download
                    if (isPending(fromUri)) {
                        //Stop tracking this download.
                        if (pendingDownloads != null) {
                            // Updater cancellations are not rebroadcast. They only release the
                            // tracking and, at zero, the foreground state.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.dormelio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormelio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //only handle if it was a pending download
                    if (isPending(fromUri)) {
                        //Stop tracking this download.
                        if (pendingDownloads != null) {
                            // Updater errors are not rebroadcast either. Untracked URIs are
                            // ignored.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dormelio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dormelio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.dormelio.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a generic error that isn't tied to a file.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormelio.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.dormelio.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatus(String file, CacheItem.DownloadStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormelio.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum's name() string.
        broadcastIntent.putExtra("com.dormelio.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dormelio.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
