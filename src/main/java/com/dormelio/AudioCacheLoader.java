/*
 * Intent service that loads a saved audio cache file into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name, then reports the outcome by local broadcast. read turns
 * the stored JSON, an items array of uri, fileName, cached, status and progress records, into map
 * entries; AudioCacheUpdater also calls read directly.
 */
package com.dormelio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's private files and registers its map under the file's
 * name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dormelio.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registering happens only once read has fully succeeded, so a missing or unreadable
            // file leaves nothing registered.
            AudioCacheService.registerMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a kind of IOException, so its catch comes first to report a
            // missing file apart from other failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is part of the action, so a missing file sends
        // com.dormelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND; MERGE_AND_DELETE goes back as
        // received, false when absent.
        Intent broadcast = new Intent("com.dormelio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormelio.extra.FILENAME", filename);
        broadcast.putExtra("com.dormelio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dormelio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @throws FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or holds no cache map
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            StreamUtils.copy(in, bytes);
        }
        // Records beyond the default size make the map drop the earliest ones and delete their
        // files; no delete callback is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                CacheItem item = CacheItem.createDefault();
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                // An unknown status name throws IllegalArgumentException, which, like malformed
                // JSON, becomes an IOException and so an ERROR broadcast.
                item.status = CacheItem.DownloadStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.put(entry.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        }
        return map;
    }
}
