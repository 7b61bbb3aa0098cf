/*
 * Intent service that records a finished download in an audio cache file: it finds the file's map,
 * registered or read from disk, marks the key as a cached, downloaded file and writes the whole
 * map back. It runs in the foreground like AudioCacheSaver and echoes the request's extras in its
 * result broadcast.
 */
package com.dormelio;

import android.content.Intent;
import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as cached at PATH in the audio cache file AUDIO_CACHE_FILENAME, which is
 * not the active one, and saves that file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dormelio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dormelio.extra.KEY");
        String path = intent.getStringExtra("com.dormelio.extra.PATH");
        String result = "SAVED";
        if ("com.dormelio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // The registered map is preferred; otherwise the file is read, and a missing file
                // starts an empty map, so the first download creates the file.
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the file name is kept; the map rebuilds the full path from its own cache
                // directory, so the folder part of PATH is dropped.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        } else {
            // Any other action does nothing but report ERROR.
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.dormelio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
