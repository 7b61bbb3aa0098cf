/*
 * Holds a track list with a current index and moves that index through next and previous according
 * to the repeat mode. Playlists arrive by three routes. Builder.build copies a few builder fields.
 * PlaylistExpander turns parallel string arrays into AudioItems. PlaylistLoader reads and writes
 * every field except expandState as JSON in an app-private file, and the Playlist(PlaylistLoader,
 * Context) constructor copies the loaded result out. Builder.build, createPlaylist and that
 * constructor assign the items list itself rather than a copy. PlaylistLoader and PlaylistExpander
 * each keep a volatile state; setting it to CANCELLED cuts their item loops short.
 */
package com.dormelio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum Type {
        MANUAL
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves on: a user's choice, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * The only field isSamePlaylist compares.
     */
    public String id;
    public String title;
    public Type type;
    public String folder;
    public String source;
    public long maxAge;
    public String series;
    public String videoId;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set only by PlaylistExpander.createPlaylist. The loader neither writes nor reads it, so a
     * reloaded playlist has null here.
     */
    public PlaylistExpander.ExpandState expandState;
    public long timestamp;
    /**
     * May be null. size() then reports 0, so every index is invalid and getItem returns null
     * instead of throwing.
     */
    public List<AudioItem> items;
    public String resourceName;
    public int resumePosition;
    /**
     * -1 means no track is current. A new playlist and a loaded file without currentIndex both
     * start here.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds a playlist from what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this();
        // The loader must already hold a playlist, either after a successful load or from
        // PlaylistLoader(Playlist); otherwise the next line throws NullPointerException. The
        // context is not used.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        type = loaded.type;
        folder = loaded.folder;
        source = loaded.source;
        maxAge = loaded.maxAge;
        series = loaded.series;
        videoId = loaded.videoId;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        expandState = loaded.expandState;
        timestamp = loaded.timestamp;
        items = loaded.items;
        resourceName = loaded.resourceName;
        resumePosition = loaded.resumePosition;
        // Copied like the rest, so the loaded position carries over instead of resetting to -1.
        currentIndex = loaded.currentIndex;
    }

    /**
     * Reads a boolean resource, so whether playlists expand is fixed per build or resource
     * configuration.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Nothing to check: a playlist holds no state that can go stale between threads.
     */
    public static void checkState() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * With 3 items, only 0, 1 and 2 pass. -1, the "no track" value, fails, so getCurrentItem
     * returns null before any selection.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check. An out-of-range index is stored as is; getCurrentItem then returns null, and
     * previous() clamps it back into range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares ids only. Two playlists that both have a null id count as the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track as the repeat mode says. A finished track repeats with ONE_TRACK;
     * past the last track ALL_TRACKS wraps to the first and OFF stops.
     *
     * @return false when there is no next track and the index stays where it was
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds the index only when the track finished on its own; a MANUAL advance
        // under ONE_TRACK falls through and moves on as usual.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Also covers the -1 start: with any items, -1 + 1 = 0 selects the first track.
        if (currentIndex + 1 < size()) {
            currentIndex++;
            return true;
        }
        // Example: size 3, index 2, ALL_TRACKS gives index 0. With OFF the index stays at 2 and
        // the method returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; before the first, ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        if (currentIndex > 0) {
            // The min keeps a stale index in range: index 7 with 5 items gives min(6, 4) = 4, the
            // last track.
            currentIndex = Math.min(currentIndex - 1, size() - 1);
            return true;
        }
        // Reached from index 0 or -1. Under ALL_TRACKS both wrap to size() - 1; otherwise the
        // index is left unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    public static class Builder {
        public enum State {
            BUILDING,
            CANCELLED,
            COMPLETE
        }

        public String id;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public State state;
        public List<AudioItem> items;
        public long timestamp;

        /**
         * The context is accepted but not used.
         */
        public Builder(Context context) {
        }

        /**
         * Only id, type, the two modes, items and timestamp reach the playlist. state and
         * ownerClassName stay on the builder, and currentIndex starts at -1.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.timestamp = timestamp;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so that CANCELLED, set from another thread, is seen by the item loop in load.
         */
        public volatile LoadState loadState = LoadState.IDLE;
        /**
         * When the saved playlist was made.
         */
        public long downloadTime;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Any state set before the call, including CANCELLED, is overwritten here, so a cancel
            // counts only once loading has begun.
            loadState = LoadState.LOADING;
            String text;
            // Reads the whole file into memory and decodes it as UTF-8. A missing file throws
            // before any parsing.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                StreamUtils.copy(in, bytes);
                text = bytes.toString("UTF-8");
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                // A missing type falls back to MANUAL. A name that is not a Type constant throws
                // IllegalArgumentException and becomes the IOException below.
                loaded.type = Type.valueOf(json.optString("type", Type.MANUAL.name()));
                loaded.folder = json.optString("folder", null);
                loaded.source = json.optString("source", null);
                loaded.maxAge = json.optLong("maxAge");
                loaded.series = json.optString("series", null);
                loaded.videoId = json.optString("videoId", null);
                // shuffleMode, repeatMode, timestamp and items are required: getString, getLong
                // and getJSONArray throw JSONException when the key is absent.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.getLong("timestamp");
                loaded.resourceName = json.optString("resourceName", null);
                loaded.resumePosition = json.optInt("resumePosition");
                // The -1 default matches the field's "no track" value.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                loaded.items = new ArrayList<>(array.length());
                // A cancel stops the loop between items, leaving a partial list that is still
                // assigned below.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.artist = item.optString("artist", null);
                    builder.album = item.optString("album", null);
                    builder.year = item.optString("year", null);
                    // Each item must carry a type naming an AudioItem.Type. One bad item fails the
                    // whole load.
                    builder.type = AudioItem.Type.valueOf(item.getString("type"));
                    loaded.items.add(builder.build());
                }
                // Assigned even after a cancel, so the Playlist(PlaylistLoader, Context)
                // constructor can still copy a partial list.
                playlist = loaded;
                downloadTime = loaded.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // After a cancel the state stays CANCELLED rather than becoming LOADED.
            if (!isCancelled()) {
                loadState = LoadState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // Android's JSONObject.put removes the key for a null value, so a null type is
                // left out of the file and load reads it back as MANUAL. Other null strings are
                // likewise absent and come back null through optString.
                json.put("type", playlist.type != null ? playlist.type.name() : null);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("maxAge", playlist.maxAge);
                json.put("series", playlist.series);
                json.put("videoId", playlist.videoId);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("resourceName", playlist.resourceName);
                json.put("resumePosition", playlist.resumePosition);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                // Bounded by size(), so a null items list is written as an empty array and loads
                // back as an empty list.
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name with this content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            loadState = LoadState.SAVED;
        }
    }

    /**
     * Builds a playlist's items from the four parallel resource arrays, as the activity does for a
     * playlist that is not expandable.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            IDLE,
            EXPANDING,
            SAVING,
            EXPANDED,
            CANCELLED,
            FAILED
        }

        public final String id;
        public final String source;
        public String title;
        public long maxAge;
        public String series;
        public String videoId;
        /**
         * Volatile so that cancel(), called on another thread, is seen by the loop in expandFiles.
         */
        public volatile ExpandState state = ExpandState.IDLE;
        private List<AudioItem> items;
        private long timestamp;

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Arrays missing or of different lengths leave no items; a type that is not an AudioItem.Type
         * name throws IllegalArgumentException.
         */
        public PlaylistExpander expandFiles(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made earlier is kept, so the call then builds nothing past the first check
            // and returns without a timestamp.
            if (!isCancelled()) {
                state = ExpandState.EXPANDING;
            }
            // Cleared first so that a failed or mismatched call does not leave the items of an
            // earlier expansion.
            items = null;
            // Example: 3 files with 2 titles leaves items null and the state FAILED. Four empty
            // arrays give an empty list and EXPANDED.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                List<AudioItem> expanded = new ArrayList<>(files.length);
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // If valueOf throws here, items is still null and state stays EXPANDING.
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    expanded.add(builder.build());
                }
                items = expanded;
            }
            // After a cancel the state stays CANCELLED and the timestamp is not set.
            // createPlaylist then returns null even though items may hold a partial list.
            if (isCancelled()) {
                return this;
            }
            timestamp = System.currentTimeMillis();
            state = items != null ? ExpandState.EXPANDED : ExpandState.FAILED;
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion failed or was cancelled
         */
        public Playlist createPlaylist() {
            if (state != ExpandState.EXPANDED) {
                return null;
            }
            // The playlist shares this expander's items list and starts with currentIndex -1, so
            // no track is current.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.title = title;
            playlist.maxAge = maxAge;
            playlist.series = series;
            playlist.videoId = videoId;
            playlist.type = Type.MANUAL;
            playlist.expandState = state;
            playlist.timestamp = timestamp;
            playlist.items = items;
            return playlist;
        }
    }
}
