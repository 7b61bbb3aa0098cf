/*
 * Robolectric tests of playback from the soundboard screen: row taps, the transport buttons,
 * context and options menu entries, repeat, rotation and leaving the screen. Each is checked
 * against the SoundboardService that the Host created. The media player is Robolectric's shadow,
 * which the Host sets to give every source a length of Host.TRACK_MILLIS, so a track ends when the
 * main looper's clock is moved past it. open records each STATE_CHANGED broadcast's STATE extra
 * and opens the screen; tearDown closes the Host.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes one instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private final List<String> states = new ArrayList<>();
    private Audioplayer_1605877251_619a831663 activity;
    private SoundboardService player;

    @Before
    public void open() {
        // The STATE extra carries the player's new state name, such as PLAYING.
        IntentFilter filter = new IntentFilter("com.dormelio.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dormelio.extra.STATE"));
            }
        }, filter);
        activity = SoundboardScreenTest.open(host);
        // The player exists once the screen has bound it.
        player = host.service(SoundboardService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void tap(int position) {
        SoundboardScreenTest.row(activity, position).performClick();
        // Pumping delivers the intents that the click started to the player.
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void endOfTrack() {
        // Moves the main looper's clock 100 ms past the 1000 ms track length, so the track's
        // completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        host.pump();
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() {
        // Rows 0 to 3 hold the tracks of the track_files array, in order.
        for (int row = 0; row < 4; row++) {
            tap(row);
            assertTrue(player.isPlaying());
            assertEquals(activity.getResources().getStringArray(R.array.Audioplayer_1605877251_619a831663_track_files)[row],
                    player.getCurrentItem().uri);
            assertTrue(SoundboardScreenTest.row(activity, row).isSelected());
        }
        // After the loop row 3 is playing, and it is streamed rather than played from a file.
        assertTrue(player.isStreaming());
        assertEquals("PLAYING", states.get(states.size() - 1));
    }

    @Test
    public void theButtonsActOnThePlayer() {
        tap(1);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Row 1 is Chime and row 2 is Gong.
        assertEquals("Chime", player.getNowPlayingText());
        click(R.id.next);
        assertEquals("Gong", player.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Chime", player.getNowPlayingText());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // After a stop the now-playing text reads No track.
        assertEquals("No track", player.getNowPlayingText());
    }

    @Test
    public void whileThePlayerHoldsAnotherListPrevAndNextOnlyMoveTheSelection() {
        // A one-track list with a name other than the screen's list.
        Playlist other = new Playlist.PlaylistExpander("other", null)
                .expandFiles(new String[]{"bell.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"ASSET"})
                .createPlaylist();
        player.setPlaylist(other);
        // With the other list in the player, two presses of next leave row 1 selected and the
        // player stopped on that list.
        click(R.id.next);
        click(R.id.next);
        assertTrue(player.isStopped());
        assertEquals(other, player.getPlaylist());
        assertTrue(SoundboardScreenTest.row(activity, 1).isSelected());
        click(R.id.prev);
        assertTrue(SoundboardScreenTest.row(activity, 0).isSelected());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // With repeat off, row 3 played to its end leaves the player stopped.
        tap(3);
        endOfTrack();
        assertTrue(player.isStopped());

        // After one press of the repeat indicator, row 1 starts again after its end, still Chime.
        click(R.id.indicator_repeat);
        tap(1);
        endOfTrack();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getNowPlayingText());

        // A second press changes the mode: the end of row 3 now goes on to Bell.
        click(R.id.indicator_repeat);
        tap(3);
        endOfTrack();
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getNowPlayingText());
    }

    @Test
    public void contextEntriesPlayPauseStopRestartAndTheMenusStop() {
        // Group 14 starts row 2 playing.
        SoundboardScreenTest.choose(activity, 2, 14);
        host.pump();
        assertEquals("Gong", player.getNowPlayingText());
        // While row 2 plays, its context menu lists exactly these groups.
        assertEquals(List.of(1, 2, 3, 4, 6, 11, 12, 16, 17, 18),
                SoundboardScreenTest.groupsOf(SoundboardScreenTest.contextMenu(activity, 2)));
        // Group 16 pauses, 15 plays again and 17 stops.
        SoundboardScreenTest.choose(activity, 2, 16);
        host.pump();
        assertTrue(player.isPaused());
        SoundboardScreenTest.choose(activity, 2, 15);
        host.pump();
        assertTrue(player.isPlaying());
        SoundboardScreenTest.choose(activity, 2, 17);
        host.pump();
        assertTrue(player.isStopped());

        tap(0);
        // Group 18 on row 0 leaves the player stopped with no pump.
        SoundboardScreenTest.choose(activity, 0, 18);
        assertTrue(player.isStopped());

        tap(0);
        // The options menu's stop entry stops playback as well.
        activity.onOptionsItemSelected(SoundboardScreenTest.optionsMenu(activity).findItem(R.id.stop));
        host.pump();
        assertTrue(player.isStopped());
    }

    @Test
    public void leavingOrClosingTheScreenStopsPlaybackButARotationDoesNot() {
        tap(0);
        // Rotation recreates the activity as a configuration change, and playback must go on
        // through it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        activity = host.controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The recreated screen loads its list anew; four rows show that it is ready.
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        assertTrue(player.isPlaying());

        // userLeaving, as on pressing the home key, stops playback.
        host.controller.userLeaving();
        host.pump();
        assertTrue(player.isStopped());

        tap(0);
        // Destroying the activity stops playback too.
        host.controller.pause().stop().destroy();
        host.pump();
        assertTrue(player.isStopped());
    }

    @Test
    public void aDownloadedServerFilePlaysFromItsFile() {
        // Group 12 downloads Gong before the row is tapped.
        SoundboardScreenTest.choose(activity, 2, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.await(() -> cache.isCached(DownloadTest.GONG)));
        tap(2);
        assertEquals(DataSource.toDataSource(cache.getPath(DownloadTest.GONG)), host.sources.get(host.sources.size() - 1));
        assertTrue(player.isPlaying());
        // Played from the cache file, the track is not streamed.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aStoppedServerFileResumesWhereItStoppedButNotAfterItsEndOrARestart() {
        tap(2);
        // Runs 400 ms into row 2's track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        click(R.id.stop);
        tap(2);
        // Tapping the stopped row again resumes at 400 ms or later.
        assertTrue(player.getCurrentPosition() >= 400);
        endOfTrack();
        tap(2);
        // Once the track has run to its end, a tap starts near the beginning.
        assertTrue(player.getCurrentPosition() < 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After group 18, the next tap also starts below 400 ms.
        SoundboardScreenTest.choose(activity, 2, 18);
        tap(2);
        assertTrue(player.getCurrentPosition() < 400);
    }

    @Test
    public void aPlayerErrorShowsInTheTrackTitle() {
        // The shadow player throws this exception when Gong's URL is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/media/gong.wav"),
                new IOException("Gong is unreachable"));
        tap(2);
        assertFalse(player.isPlaying());
        // The exception's message takes the place of the track title.
        assertEquals("Gong is unreachable", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
