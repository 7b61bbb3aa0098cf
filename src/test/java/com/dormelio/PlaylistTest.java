/*
 * Checks the Playlist model apart from the screen. It covers stepping with next and previous under
 * each repeat mode, the expander's refusal of mismatched or cancelled input, and a save-and-load
 * round trip through app-private files. It also checks that a saved list older than a day is not
 * what the screen shows. Each playlist test builds its tracks through PlaylistExpander, so the
 * expander's output is part of those cases. Robolectric supplies the application Context whose
 * private file storage the loader writes and reads.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds three tracks from four parallel arrays (file, title, third field, source kind), one
     * entry per track, and positions the list on its last track, index 2, so a single next call
     * reaches the end of the list.
     */
    private static Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        Playlist playlist = expander.expandFiles(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).createPlaylist();
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF, next past the last track returns false and leaves the index at 2; previous
        // from index 0 likewise returns false and stays at 0.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // With ONE_TRACK, a completed track keeps index 2 and still reports true, while a MANUAL
        // advance from index 1 moves on to 2, so only the automatic advance repeats.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // With ALL_TRACKS the list wraps both ways: next from 2 gives 0, and previous from 0 gives
        // 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void expanderRefusesArraysOfDifferentLengthsAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        // The title array is empty while the other three hold one entry each, and createPlaylist
        // then yields null instead of a playlist.
        assertEquals(null, expander.expandFiles(new String[]{"a"}, new String[]{}, new String[]{"x"}, new String[]{"ASSET"})
                .createPlaylist());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
        // Cancelling before expandFiles makes even well-formed input yield no playlist.
        cancelled.cancel();
        assertEquals(null, cancelled.expandFiles(new String[]{"a"}, new String[]{"A"}, new String[]{"x"}, new String[]{"ASSET"})
                .createPlaylist());
    }

    @Test
    public void aSavedPlaylistLoadsBackAndBadFilesAreRefused() throws IOException {
        Playlist saved = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // Saving goes through a loader built from the playlist; loading uses an empty loader, and
        // the Playlist constructor then takes its content from that loader.
        new Playlist.PlaylistLoader(saved).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = new Playlist(loader, context);
        assertEquals(saved.items, loaded.items);
        // The playlist's timestamp comes back as the loader's downloadTime rather than as a
        // playlist field.
        assertEquals(saved.timestamp, loader.downloadTime);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try {
            // A file that was never written must raise FileNotFoundException in particular, not
            // only some IOException.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // missing
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            // Unparseable content surfaces as an IOException and leaves the loader's loadState at
            // FAILED.
            assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, bad.loadState);
        }
    }

    @Test
    public void aSavedListOlderThanADayIsBuiltAgain() throws IOException {
        Playlist old = threeTracks(Playlist.RepeatMode.OFF);
        // The id and file name follow the screen's own naming, so the screen finds this file when
        // it starts.
        old.id = "Audioplayer_1605877251_619a831663/playlist_3";
        // Two days back, 2 × 86,400,000 ms, is past the one-day limit the test name states.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(old).save(context, "Audioplayer_1605877251_619a831663_playlist.json");
        Host host = new Host();
        try {
            Audioplayer_1605877251_619a831663 activity = SoundboardScreenTest.open(host);
            // The screen shows its own four rows rather than the saved a, b and c tracks, so the
            // stale file did not supply the list.
            assertEquals(java.util.List.of("Bell", "Chime", "Gong", "Tone Radio"), SoundboardScreenTest.rowTitles(activity));
        } finally {
            host.close();
        }
    }
}
