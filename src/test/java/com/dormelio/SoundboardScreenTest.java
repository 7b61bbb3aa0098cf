/*
 * Exercises the soundboard screen through its real lifecycle. It also serves as the helper set the
 * other tests use to open the screen, read its rows and drive its menus. The receiver registered
 * in listen records the suffix of every playlist-manager broadcast, so tests can assert the exact
 * order in which the list was loaded, expanded and saved. Row helpers measure and lay the
 * RecyclerView out at 480 by 800 before reading children, because rows exist as child views only
 * after layout. Context and options menus are built directly with menu builders rather than
 * through real long presses or menu keys.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    /**
     * Prefix of every playlist-manager action; listen strips it, so managerBroadcasts holds short
     * names such as PLAYLIST_SAVED.
     */
    static final String MANAGER = "com.dormelio.Audioplayer_1605877251_619a831663.PlaylistManager.broadcast.";
    private final Host host = new Host();
    private final List<String> managerBroadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Opens the screen and waits until its list is there.
     */
    static Audioplayer_1605877251_619a831663 open(Host host) {
        // The adapter can still be null when the activity comes up, hence the null check;
        // requiring exactly 4 items ties every caller to the screen's four default rows.
        Audioplayer_1605877251_619a831663 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        // Measure specs of 0 are UNSPECIFIED with size 0; measuring and then laying out at 480 by
        // 800 creates the row children that later lookups read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /**
     * Reads only laid-out children, so it returns the titles of rows on screen, not the adapter's
     * whole content.
     */
    static List<String> rowTitles(Audioplayer_1605877251_619a831663 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Long-presses row position and returns the context menu it opens.
     */
    static ContextMenu contextMenu(Audioplayer_1605877251_619a831663 activity, int position) {
        // The row must be long-clickable; createContextMenu fills the builder with the entries the
        // row's menu code adds, as a long press would.
        View row = row(activity, position);
        assertTrue(row.isLongClickable());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * Lays the list out and returns the row at position.
     */
    static View row(Audioplayer_1605877251_619a831663 activity, int position) {
        // Laid out again on each call so that child index position reflects the current adapter
        // contents; position counts on-screen children, not adapter positions.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /**
     * Chooses the entry of group in the context menu of row position.
     */
    static boolean choose(Audioplayer_1605877251_619a831663 activity, int position, int group) {
        // Returns the activity's own answer for the selected entry; entry gives null when no item
        // carries that group.
        return activity.onContextItemSelected(entry(contextMenu(activity, position), group));
    }

    /**
     * Returns the first item whose group id matches, or null when none does.
     */
    static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static Menu optionsMenu(Audioplayer_1605877251_619a831663 activity) {
        // Creates and then prepares the menu, in the same order as the framework, so checked
        // states set during preparation are present; a fresh menu on each call reflects the
        // current stored state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText(Audioplayer_1605877251_619a831663 activity) {
        // The next started activity must be an ACTION_SEND, and its EXTRA_TEXT is the shared text.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndALaterStartLoadsIt() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        // On a first start there is no saved list, so the manager reports NOT_LOADED, then
        // EXPANDED, then SAVED, with exactly these three broadcasts in this order.
        assertTrue(host.await(() -> managerBroadcasts.contains("PLAYLIST_SAVED")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(List.of("Bell", "Chime", "Gong", "Tone Radio"), rowTitles(activity));

        managerBroadcasts.clear();
        // Pausing and stopping saves the list again; the next start through the same host then
        // begins with LOADED instead of expanding.
        host.controller.pause().stop();
        assertTrue(host.await(() -> managerBroadcasts.contains("PLAYLIST_SAVED")));
        host.controller.destroy();

        managerBroadcasts.clear();
        Audioplayer_1605877251_619a831663 again = open(host);
        assertTrue(host.await(() -> managerBroadcasts.contains("PLAYLIST_LOADED")));
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(List.of("Bell", "Chime", "Gong", "Tone Radio"), rowTitles(again));
    }

    @Test
    public void refreshRebuildsTheListWithProgressOnTheItemUntilDone() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        assertTrue(host.await(() -> managerBroadcasts.contains("PLAYLIST_SAVED")));
        Menu menu = optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        managerBroadcasts.clear();
        // While the refresh runs, its menu item shows a ProgressBar as action view, and once
        // EXPANDED arrives the action view is cleared to null.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(host.await(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED")));
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareNamesTheSelectedTrackOrElseTheApp() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        Menu menu = optionsMenu(activity);
        // With no track selected, sharing names the app; after the next button selects the first
        // track, Bell, the text names that track.
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Soundboard", sharedText(activity));

        activity.findViewById(R.id.next).performClick();
        host.pump();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Bell", sharedText(activity));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        // With nothing playing, going to the current track only shows a toast.
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatSubmenuChecksTheStoredModeAndStoresAChoice() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        Menu menu = optionsMenu(activity);
        // Repeat off is checked initially; choosing all returns true, a rebuilt menu shows all
        // checked and off unchecked, and the service reports ALL_TRACKS.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(SoundboardService.class).getRepeatMode());
    }

    @Test
    public void repeatButtonCyclesWithAToastAndTheModeSurvivesARestart() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Each click moves one step: single track, all tracks, off, each with its toast; the
        // fourth click leaves single-track repeat, which must still be checked after destroy and
        // reopen.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        repeat.performClick();

        host.controller.pause().stop().destroy();
        Audioplayer_1605877251_619a831663 again = open(host);
        assertTrue(optionsMenu(again).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void longPressOpensTheRowsEntriesAndShareSendsItsText() {
        Audioplayer_1605877251_619a831663 activity = open(host);
        // Row 2, Gong, is a server file and gains the download and play entries; row 0 offers only
        // the first six groups.
        ContextMenu menu = contextMenu(activity, 2);
        // ringtone, notification, alarm, share, info, download and play, download, play, restart
        assertEquals(List.of(1, 2, 3, 4, 6, 11, 12, 14, 18), groupsOf(menu));
        assertEquals(List.of(1, 2, 3, 4, 6, 14), groupsOf(contextMenu(activity, 0)));

        // Sharing from the row menu, group 4, adds the track's address after its title.
        assertTrue(activity.onContextItemSelected(entry(menu, 4)));
        assertEquals("Listening to Gong http://localhost:18765/media/gong.wav", sharedText(activity));
    }

    /**
     * Lists the group ids in menu order, duplicates kept, so tests can compare whole entry lists.
     */
    static List<Integer> groupsOf(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
