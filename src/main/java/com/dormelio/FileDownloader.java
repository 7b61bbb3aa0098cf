package com.dormelio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI with an HTTP GET to TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's own extras. CANCEL stops the
 * download of its FROM_URI at once, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dormelio.FileDownloader.";

    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.dormelio.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.dormelio.extra.FROM_URI");
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Every download queued before this cancel has run by now: the mark is used up.
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra("com.dormelio.extra.TO_PATH"));
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        if (target.exists() && !intent.getBooleanExtra("com.dormelio.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dormelio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dormelio.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent, null);
            target.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra("com.dormelio.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.dormelio.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", intent, progress);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = new Intent();
            error.putExtra("com.dormelio.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, Intent request, Intent more) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (more != null) {
            broadcast.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
