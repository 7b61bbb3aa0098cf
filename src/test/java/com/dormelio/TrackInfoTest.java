/*
 * Checks the track-info dialog opened by context-menu group 6. A ProgressDialog shows first and is
 * then replaced by the info dialog, filled from the track's own fields, from media metadata, and
 * for a live stream from its server's status. Metadata is faked through Robolectric's
 * ShadowMediaMetadataRetriever, keyed by data source. The info helper waits until a dialog other
 * than the ProgressDialog is showing. The text helper returns null for hidden views, so a missing
 * section can be told from an empty one. The tests also cover a failing status query and restoring
 * the dialog after the activity is recreated.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private Audioplayer_1605877251_619a831663 activity;

    @Before
    public void open() {
        activity = SoundboardScreenTest.open(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Chooses Track info on the row and returns the info dialog once it shows.
     */
    private Dialog info(int row) {
        SoundboardScreenTest.choose(activity, row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as absent and yields null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsServersStatusLine() throws IOException {
        // An open connection that has read a first block makes the server count one listener while
        // the dialog asks for its status; it is closed in finally.
        InputStream listener = new URL("http://localhost:18765/stream").openStream();
        try {
            listener.read(new byte[44]);
            Dialog dialog = info(3);
            assertEquals("Tone Radio\n\nradio", text(dialog, R.id.title_text));
            assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream of tones.", text(dialog, R.id.description_text));
        } finally {
            listener.close();
        }
    }

    @Test
    public void anAssetShowsTheTitleFromItsMetadataWhenItHasOne() throws IOException {
        // File descriptors are turned into keys of the form asset@ plus start offset, so metadata
        // added under bell.wav's offset is what the retriever returns when the screen reads that
        // asset. The title then shows as the row title, a blank line and the metadata title, and
        // fields with no metadata stay hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + activity.getAssets().openFd("bell.wav").getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Tone");
        Dialog dialog = info(0);
        assertEquals("Bell\n\nBell Tone", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals("A short high tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetWithoutMetadataShowsItsOwnTitleAndNoServerSection() {
        // With no metadata only the row's own title shows, and both the server text and its
        // heading are hidden.
        Dialog dialog = info(1);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aServerFileShowsTheTitleFromItsMetadata() {
        // The server file's metadata is keyed by the DownloadTest.GONG data source rather than by
        // an asset offset.
        ShadowMediaMetadataRetriever.addMetadata(DownloadTest.GONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gong Tone");
        Dialog dialog = info(2);
        assertEquals("Gong\n\nGong Tone", text(dialog, R.id.title_text));
        assertEquals("A tone on the media server.", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusFailsIsNotAskedAgain() {
        // With the server stopped the dialog still shows title and description, but no status
        // section; restarting in finally keeps the server available to later tests.
        Host.stopServer();
        try {
            Dialog dialog = info(3);
            assertEquals("Tone Radio", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream of tones.", text(dialog, R.id.description_text));
            dialog.dismiss();
        } finally {
            Host.startServer();
        }
        // Robolectric prepares a managed dialog only once, so the second answer is read off the
        // activity's own fields.
        info(3);
        // After the server is back, the stored status is still the empty string, so the failed
        // stream is not queried again.
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals("Tone Radio", activity.trackInfoTitle);
    }

    @Test
    public void theDialogAndItsScrollPositionSurviveARotation() {
        // A 60-pixel-high scroll view over the dialog content lets it scroll down to 40.
        Dialog dialog = info(3);
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 60);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());

        // After recreation the activity's showingTrackInfo flag is still set; showing the dialog
        // by hand gives a new dialog with the same content, and the scroll position 40 comes back
        // once it is laid out and pumped.
        host.controller.recreate();
        activity = host.controller.get();
        host.pump();
        // Android shows the managed dialogs of a recreated activity again; Robolectric does not.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Tone Radio\n\nradio", text(restored, R.id.title_text));
        assertEquals("A live stream of tones.", text(restored, R.id.description_text));
        ScrollView restoredScroll = restored.findViewById(R.id.scrollview);
        restoredScroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        restoredScroll.layout(0, 0, 400, 60);
        host.pump();
        assertEquals(40, restoredScroll.getScrollY());
    }
}
