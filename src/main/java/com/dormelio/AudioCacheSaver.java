/*
 * Intent service that writes the audio cache map registered with AudioCacheService under FILENAME
 * to the app-private file of that name, as JSON in the layout AudioCacheLoader.read parses, and
 * announces the outcome by local broadcast. Each start first puts the service in the foreground
 * with a notification, removed again once the request is handled; AudioCacheUpdater reuses
 * startInForeground and write.
 */
package com.dormelio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file of that name.
 * Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the request is queued, so the notification is up while it waits and runs.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
        // A map that was never registered is treated like a write failure and gives ERROR.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No audio cache for " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.dormelio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormelio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A service started with startForegroundService shows its notification on the audio_cache
     * channel while it works.
     */
    static void startInForeground(android.app.Service service) {
        // On Android 8 and later the notification shows only if a channel with id audio_cache has
        // been created.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try {
            JSONArray items = new JSONArray();
            // entries() hands back a copy, so the loop does not hold the map's lock while building
            // the JSON.
            for (Map.Entry<String, CacheItem> entry : map.entries().entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                        .put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces the file's whole content; the records are built before it is
            // opened, so a failure in the loop leaves the old file as it was.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write the audio cache " + filename, e);
        }
    }
}
