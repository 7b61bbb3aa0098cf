/*
 * Drives the ringtone, notification and alarm entries of a row's context menu (groups 1, 2 and 3).
 * It checks what the set-ringtone service broadcasts back and what the system then reports as the
 * default sound. A local receiver registered before the screen opens collects every RINGTONE_SET
 * and ERROR broadcast into results. setAs chooses an entry, waits for a new result and reads the
 * default for the given type. The two permissions involved, writing system settings and external
 * storage, are switched through Robolectric shadows so each test can set up its granted, refused
 * or later-granted case.
 */
package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    /**
     * Every broadcast received, in arrival order; tests compare its size before and after an
     * action to tell whether the service answered it.
     */
    private final List<Intent> results = new ArrayList<>();
    private Audioplayer_1605877251_619a831663 activity;

    @Before
    public void open() {
        // Success and error actions share one filter so both land in results; CATEGORY_DEFAULT is
        // added because a broadcast matches only if every category it carries appears in the
        // filter.
        IntentFilter filter = new IntentFilter("com.dormelio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dormelio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        activity = SoundboardScreenTest.open(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The pump after each choice lets the checks that follow see the dialogs, toasts, requests or
     * started activities the choice produced.
     */
    private void choose(int row, int group) {
        SoundboardScreenTest.choose(activity, row, group);
        host.pump();
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this process's uid and the app's package: true maps
        // to MODE_ALLOWED, false to MODE_ERRORED.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantAll() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The count taken first means only a broadcast sent after this choice satisfies the wait. The
     * newest result must be RINGTONE_SET, and on failure the ERROR_MESSAGE extra becomes the
     * assertion message so the service's reason is shown. Returns the URI the system now reports
     * as default for type.
     */
    private Uri setAs(int row, int group, int type) {
        int before = results.size();
        choose(row, group);
        assertTrue(host.await(() -> results.size() > before));
        Intent result = results.get(results.size() - 1);
        assertEquals(result.getStringExtra("com.dormelio.SetRingtoneService.ERROR_MESSAGE"), "com.dormelio.SetRingtoneService.RINGTONE_SET", result.getAction());
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * Counts bytes one read at a time until read returns -1, giving the stored sound's size for
     * comparison with its source file.
     */
    private long length(Uri sound) throws IOException {
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            long length = 0;
            while (in.read() >= 0) {
                length++;
            }
            return length;
        }
    }

    @Test
    public void eachEntryMakesTheSoundTheSystemsDefaultOfItsKind() throws IOException {
        // Row 0 becomes the ringtone, row 1 the notification and row 2 the alarm; bell and chime
        // are compared with their asset descriptors' lengths, gong with a file on disk.
        grantAll();
        Uri ringtone = setAs(0, 1, RingtoneManager.TYPE_RINGTONE);
        assertEquals(activity.getAssets().openFd("bell.wav").getLength(), length(ringtone));
        Uri notification = setAs(1, 2, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(activity.getAssets().openFd("chime.wav").getLength(), length(notification));
        Uri alarm = setAs(2, 3, RingtoneManager.TYPE_ALARM);
        assertEquals(new File("stubs/media/gong.wav").length(), length(alarm));
        // Setting the notification and alarm afterwards left the ringtone default unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The alarm's media entry must carry IS_ALARM = 1 and a relative path under the alarms
        // directory.
        try (Cursor cursor = host.app.getContentResolver().query(alarm, new String[]{MediaStore.Audio.Media.IS_ALARM,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertTrue(cursor.getString(1).startsWith(Environment.DIRECTORY_ALARMS));
        }
    }

    @Test
    public void withoutWriteSettingsTheRationaleLeadsToTheSystemScreen() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted but settings refused, choosing notification opens a rationale
        // dialog, and its positive button starts the system's write-settings screen for a result.
        canWriteSettings(false);
        choose(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granting before the result comes back lets the pending choice finish, giving exactly one
        // broadcast.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertTrue(host.await(() -> results.size() == 1));

        // In the second round the negative button starts no activity, and a later activity result
        // does not run the refused choice either, so the count stays at one.
        canWriteSettings(false);
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        canWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(1, results.size());
    }

    /**
     * Answers the permission request as the system's dialog does.
     */
    private void answerStorageRequest(int result) {
        // Robolectric records the permission request as an activity started for a result; the
        // answer carries the names and results extras the way the system's dialog returns them,
        // and a grant is also applied to the shadow app so later permission checks agree with the
        // answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.pump();
    }

    @Test
    public void withoutStoragePermissionItIsRequestedWithTheGroupAsCode() {
        canWriteSettings(true);
        // Choosing alarm without storage permission issues a request whose code equals the menu
        // group, 3; a denied answer then produces no broadcast.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(results.isEmpty());

        // Repeating the choice and granting this time produces exactly one result.
        choose(0, 3);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(host.await(() -> results.size() == 1));
    }

    @Test
    public void streamsUnmountedStorageAndDevicesWithoutPhoneAreRefused() {
        grantAll();
        // Row 3 is a live stream, so the notification entry is refused with a toast. After storage
        // is unmounted, row 0 is refused with a different toast. Neither refusal reaches the
        // service.
        choose(3, 2);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // Group 1, the ringtone entry, is offered on row 0 only while the device reports a phone;
        // PHONE_TYPE_NONE removes it.
        assertTrue(SoundboardScreenTest.groupsOf(SoundboardScreenTest.contextMenu(activity, 0)).contains(1));
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(SoundboardScreenTest.groupsOf(SoundboardScreenTest.contextMenu(activity, 0)).contains(1));
    }
}
