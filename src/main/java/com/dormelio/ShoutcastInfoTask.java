/*
 * Runs off the main thread as an AsyncLoadTask. From the stream URI it builds the server's /7.html
 * address on the same scheme and authority, fetches it with 10-second timeouts, strips the HTML
 * tags and splits the text into seven comma-separated fields. The first six become integers in a
 * TrackInfo and the seventh becomes its song title, passed on with setResult and OK. A non-200
 * answer, fewer than seven fields, a non-number or an I/O error gives FAILED; cancellation during
 * the read gives CANCELLED.
 */
package com.dormelio;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page, /7.html on the stream's server: "current listeners,
 * status, peak, max, unique, bitrate, song title".
 */
public class ShoutcastInfoTask extends AsyncLoadTask<String> {

    public ShoutcastInfoTask(OnAsyncLoadListener listener) {
        super(listener);
    }

    @Override
    protected TaskResult doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TaskResult.FAILED;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop stops at the end of the stream, or at the first check after the task is
                // cancelled.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return TaskResult.CANCELLED;
            }
            // Limit 7 keeps any comma inside the title in the last field: 3,1,9,500,7,128,Artist,
            // Song gives the title Artist, Song.
            String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return TaskResult.FAILED;
            }
            TrackInfo info = new TrackInfo(fields[6].trim());
            // parseInt throws NumberFormatException on any non-number, which the catch below turns
            // into FAILED.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            setResult(info);
            return TaskResult.OK;
        } catch (IOException | NumberFormatException e) {
            return TaskResult.FAILED;
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
