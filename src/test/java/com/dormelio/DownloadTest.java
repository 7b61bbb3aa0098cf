/*
 * Robolectric tests of the download path: the audio cache service, the file downloader and the
 * saving of the cache file. They run inside a Host that creates the services and serves files from
 * a local server. Each test opens the soundboard screen, chooses context-menu groups on row 2, and
 * waits with host.await while the services' threads work. A receiver registered before each test
 * records every local broadcast from the downloader and the cache, minus the com.dormelio. prefix,
 * and collects the messages of the cache's ERROR. Tests that cross the end of a process close the
 * Host and open a new one, whose cache must then load from disk.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * PlaybackTest reuses this URL; it is the server file in row 2.
     */
    static final String GONG = "http://localhost:18765/media/gong.wav";
    /**
     * Both prefixes are watched, so a test can tell the downloader's DOWNLOADED apart from the
     * cache's.
     */
    private static final String[] WATCHED = {"com.dormelio.FileDownloader.broadcast.", "com.dormelio.AudioCache.broadcast."};
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private Audioplayer_1605877251_619a831663 activity;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : WATCHED) {
            // Each of the six suffixes is added for both prefixes, 12 actions in all.
            for (String what : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR", "DELETED"}) {
                filter.addAction(prefix + what);
            }
        }
        // A filter must list every category an intent carries, so this lets broadcasts carrying
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example, com.dormelio.FileDownloader.broadcast.DOWNLOADED is stored as
                // FileDownloader.broadcast.DOWNLOADED.
                broadcasts.add(action.substring("com.dormelio.".length()));
                String message = intent.getStringExtra("com.dormelio.extra.ERROR_MESSAGE");
                // Only the cache's ERROR adds to errors; other actions are recorded in broadcasts
                // alone.
                if (action.equals("com.dormelio.AudioCache.broadcast.ERROR") && message != null) {
                    errors.add(message);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Closing destroys the services and clears the app's statics, so the next test starts as
        // if in a new process.
        host.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void choose(int group) {
        SoundboardScreenTest.choose(activity, 2, group);
        // Runs the intents that the chosen entry started.
        host.pump();
    }

    private void download() {
        activity = SoundboardScreenTest.open(host);
        choose(12);
        // The download runs on the downloader's own thread, so the test polls.
        assertTrue(host.await(() -> cache().isCached(GONG)));
    }

    @Test
    public void downloadStoresTheFileMarksItCachedAndTheCacheFileLoadsInANewService() {
        download();
        // containsAll ignores order and repeats, so several PROGRESS broadcasts still pass.
        assertTrue(broadcasts.containsAll(List.of("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED")));
        File file = new File(cache().getPath(GONG));
        // The cached file must have the full length of the source served from stubs/media.
        assertEquals(new File("stubs/media/gong.wav").length(), file.length());
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        // The cache list is saved among the app's files as audio_cache.dat.
        assertTrue(host.await(() -> host.app.getFileStreamPath("audio_cache.dat").exists()));
        // Asking again for a file already on disk starts no download, so the service leaves the foreground.
        assertTrue(cache().download(GONG));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A new Host stands for a new process; its cache has to read audio_cache.dat to know that
        // GONG is cached.
        host.close();
        Host next = new Host();
        try {
            activity = SoundboardScreenTest.open(next);
            assertTrue(next.await(() -> next.service(AudioCacheService.class).isCached(GONG)));
            // Group 19, the delete entry used below, shows on row 2's menu; the menu listed in
            // PlaybackTest, without a download, lacks it.
            assertTrue(SoundboardScreenTest.groupsOf(SoundboardScreenTest.contextMenu(activity, 2)).contains(19));
        } finally {
            next.close();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        activity = SoundboardScreenTest.open(host);
        choose(11);
        // The player service may not exist yet, so the condition checks for null before asking
        // whether it plays.
        assertTrue(host.await(() -> host.service(AudioService.class) != null && host.service(AudioService.class).isPlaying()));
        assertTrue(cache().isCached(GONG));
        assertEquals(GONG, host.service(AudioService.class).getCurrentItem().uri);
        // The last data source given to a media player is the cache file, not the URL.
        assertEquals(DataSource.toDataSource(cache().getPath(GONG)), host.sources.get(host.sources.size() - 1));
    }

    @Test
    public void cancelStopsARunningAndAWaitingDownload() {
        activity = SoundboardScreenTest.open(host);
        // A download of the endless stream keeps the downloader busy.
        Intent stream = new Intent(host.app, FileDownloader.class);
        // These extras give FileDownloader the source URL and the target path directly.
        stream.putExtra("com.dormelio.extra.FROM_URI", "http://localhost:18765/stream");
        stream.putExtra("com.dormelio.extra.TO_PATH", new File(host.app.getCacheDir(), "stream.wav").getPath());
        host.app.startService(stream);
        // Waiting for DOWNLOADING makes sure the stream holds the downloader before GONG is asked
        // for.
        assertTrue(host.await(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADING")));
        choose(12);
        // With the downloader busy, the request for GONG waits as QUEUED.
        assertEquals(CacheItem.DownloadStatus.QUEUED, cache().getCacheItem(GONG).status);
        choose(13);
        // The stream is cancelled through the downloader's own CANCEL action, keyed by its source
        // URL.
        Intent cancel = new Intent("com.dormelio.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra("com.dormelio.extra.FROM_URI", "http://localhost:18765/stream");
        host.app.startService(cancel);
        assertTrue(host.await(() -> cache().getCacheItem(GONG).status == CacheItem.DownloadStatus.CANCELLED));
        // The downloader sends two CANCELLED: one for the stream and one for the waiting GONG.
        assertEquals(2, broadcasts.stream().filter("FileDownloader.broadcast.CANCELLED"::equals).count());
        // The partial file, named with a .part suffix, is removed on cancel.
        assertFalse(new File(host.app.getCacheDir(), "stream.wav.part").exists());
        assertFalse(cache().isCached(GONG));
    }

    @Test
    public void anHtmlAnswerOrAMissingFileEndsInAnError() {
        activity = SoundboardScreenTest.open(host);
        // The cache service exists only once the screen has bound it.
        assertTrue(host.await(() -> cache() != null));
        cache().download("http://localhost:18765/7.html");
        cache().download("http://localhost:18765/media/missing.wav");
        host.pump();
        // The assertions take the errors in the order the two downloads were asked for.
        assertTrue(host.await(() -> errors.size() == 2));
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        // 404 is the HTTP status for a file that is not found.
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.DownloadStatus.ERROR, cache().getCacheItem("http://localhost:18765/7.html").status);
    }

    @Test
    public void aChangeMadeWhileTheCacheSavesIsSavedByTheNextSave() throws InterruptedException {
        activity = SoundboardScreenTest.open(host);
        // Waits until the cache names audio_cache.dat as its current file, so its saves go to that
        // file.
        assertTrue(host.await(() -> cache() != null && "audio_cache.dat".equals(cache().currentFile)));
        cache().saveCache("audio_cache.dat");
        // The saver writes on its own thread; its SAVED waits until the main thread runs again.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // The test hands the started intent to its own saver, instead of letting Host.pump deliver
        // it, so it controls when the save runs.
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Polls up to about 15 seconds, 3000 times 5 ms, until the saver leaves the foreground
        // after writing.
        for (int i = 0; i < 3000 && !shadowOf(saver).isForegroundStopped(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // This change comes after the saver wrote its snapshot, so only a later save can store it.
        cache().setStatus(GONG, CacheItem.DownloadStatus.DOWNLOADED);
        host.app.startService(new Intent("com.dormelio.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.dormelio.extra.ONLY_IF_CHANGED", true));
        assertTrue(host.await(() -> {
            try {
                // Reads the file straight from disk; an IOException counts as not yet, and the
                // read is retried.
                return AudioCacheLoader.read(host.app, "audio_cache.dat").getStatus(GONG) == CacheItem.DownloadStatus.DOWNLOADED;
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void deleteDownloadRemovesTheFileAndTheMark() {
        download();
        File file = new File(cache().getPath(GONG));
        // Group 19 deletes the download.
        choose(19);
        assertTrue(host.await(() -> broadcasts.contains("AudioCache.broadcast.DELETED")));
        assertFalse(file.exists());
        assertFalse(cache().isCached(GONG));
    }

    @Test
    public void theOldCacheFileIsMergedAndDeletedOrRememberedAsMissing() throws IOException {
        // The name of the old cache file, which the screen's name prefixes.
        String old = "Audioplayer_1605877251_619a831663_cache.dat";
        activity = SoundboardScreenTest.open(host);
        // When the old file is absent, the service marks it in preferences as notfound_ plus its
        // name.
        assertTrue(host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + old, false)));
        host.close();

        Host next = new Host();
        try {
            // A map with GONG cached as kept.wav is written under the old name.
            AudioCacheMap map = new AudioCacheMap(8, null);
            map.setFilename(GONG, "kept.wav");
            map.setCached(GONG, true);
            AudioCacheSaver.write(next.app, old, map);
            // Clearing the preferences removes the not-found mark, so the next start looks for the
            // old file again.
            next.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
            activity = SoundboardScreenTest.open(next);
            // Once merged, the old file is deleted and its entry's file name reaches the new
            // cache.
            assertTrue(next.await(() -> !next.app.getFileStreamPath(old).exists()));
            assertEquals("kept.wav", next.service(AudioCacheService.class).getName(GONG));
        } finally {
            next.close();
        }
    }

    @Test
    public void theCacheUpdateTaskUnmarksAnEntryWhoseFileIsGone() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilename(GONG, "gone.wav");
        map.setCached(GONG, true);
        // The saved cache marks GONG as cached in gone.wav, a file that is not on disk.
        AudioCacheSaver.write(host.app, "audio_cache.dat", map);
        activity = SoundboardScreenTest.open(host);
        // The entry first loads as saved, still naming gone.wav.
        assertTrue(host.await(() -> "gone.wav".equals(cache().getName(GONG))));
        // Restarting the activity lets the cache update task run, and it finds the file gone.
        host.controller.pause().stop().restart();
        assertTrue(host.await(() -> !cache().isCached(GONG)));
    }
}
