/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the sound item, its
 * asset folder and the sound type from the extras, then copies the sound into the matching public
 * folder. It registers the sound with MediaStore, with flags for that type, and makes it the
 * system default of that type. From Q onward MediaStore creates the entry and the bytes are
 * written through its URI; before Q the file is written directly and then registered by path. Each
 * run ends in one local broadcast: RINGTONE_SET with the item and type, or ERROR with the
 * exception text.
 */
package com.dormelio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound the system's ringtone, notification or alarm sound: copies it (an asset, or a file
 * on a server) to public external storage, adds it to MediaStore as that kind of sound and sets it
 * as the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must use
     * exactly these strings.
     */
    private static final String PREFIX = "com.dormelio.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService creates.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves item null; its first use inside the try then throws, and the
        // catch turns that into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than ringtone or notification goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The file name is what follows the last slash, so a uri ending in /media/gong.wav
            // gives gong.wav; with no slash, lastIndexOf gives -1 and the whole uri is taken.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName judges by the extension; when it has no guess, audio/mpeg
            // is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For each of the three known types exactly one of these flags is true, and IS_MUSIC
            // is false, so the sound is listed as that kind of sound and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri soundUri;
            // The source is an asset under the given folder, or a URL stream for a server file;
            // try-with-resources closes it even when a branch throws.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(item.assetPath(folder))
                    : new URL(item.uri).openStream()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Storage is scoped: MediaStore places the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // insert gives null when the provider refuses the row; throwing here sends
                    // ERROR instead of setting a null default.
                    if (soundUri == null) {
                        throw new IOException("MediaStore did not take " + name);
                    }
                    // The inner try closes the output before the default is set, so the copy is
                    // complete by then.
                    try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                        StreamUtils.copy(in, out);
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // mkdirs also returns false when the folder already exists; a folder that
                    // cannot be made shows up as an IOException from FileOutputStream.
                    dir.mkdirs();
                    // A file of the same name already in the folder is overwritten.
                    File file = new File(dir, name);
                    try (OutputStream out = new FileOutputStream(file)) {
                        StreamUtils.copy(in, out);
                    }
                    // Before Q, MediaStore finds the file through the absolute path in the DATA
                    // column.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // getContentUriForPath chooses the internal or the external audio table from
                    // the path.
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (soundUri == null) {
                        throw new IOException("MediaStore did not take " + file);
                    }
                }
            }
            // This is reached only after the copy and the insert have succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra(PREFIX + "AUDIO_ITEM", item);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException replaces the result with ERROR; e.toString()
            // carries the class name and the message.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // Both outcomes carry CATEGORY_DEFAULT; a receiver's filter matches only if it lists every
        // category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
