/*
 * Drives the notification-sound entry of Audio543164's context menu through a ScreenHost and
 * checks what SetRingtoneService leaves behind: the media store entry and its bytes, the default
 * sound setting, and the local broadcasts it sends. setUp makes external storage writable and
 * records RINGTONE_SET and ERROR; tearDown closes the host and unregisters the recorder. Other
 * tests cover the refusals that keep the service from starting, and a direct start with an asset
 * that does not exist.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone, notification and alarm entries of Audio543164's context menu, and
 * SetRingtoneService, which the screen starts for them.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /** Indexes in Audio543164_track_files: an asset clip and the live stream. */
    private static final int ASSET = 0;
    private static final int STREAM = 3;

    private Application app;
    private ScreenHost host;
    /**
     * The actions the service broadcast, in the order the main looper delivered them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        host = new ScreenHost();
        app = host.app;
        // Mounted storage and the write permission let the service store its copy of the clip.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Lets the filter accept broadcasts that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        host.close();
        // The recorder is removed so that it does not hear the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void notificationSoundOfAnAssetPointsAtAStoredCopy() throws IOException {
        // With the app op allowed, the screen starts the service without asking first.
        host.allowWriteSettings(true);
        Audio543164 activity = host.launch(Audio543164.class).get();

        ScreenHost.setNotificationSound(activity, ASSET);
        // Delivers the service's broadcast to the recorder.
        shadowOf(Looper.getMainLooper()).idle();

        // The default is a media store entry flagged as a notification sound, holding the clip.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // IS_NOTIFICATION is 1, and the clip lies in the notifications directory, given with
            // its trailing slash.
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(1));
        }
        // The stored copy holds exactly the bytes of the asset at index 0.
        assertArrayEquals(ScreenHost.read(app.getAssets().open("Audio543164/placeholder_tone_1.ogg")),
                ScreenHost.read(app.getContentResolver().openInputStream(sound)));
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
    }

    @Test
    public void liveStreamIsRefusedWithTheScreensToast() {
        host.allowWriteSettings(true);
        Audio543164 activity = host.launch(Audio543164.class).get();

        // A live stream cannot be stored, so the screen shows a toast naming the kind of sound and
        // starts nothing.
        activity.onContextItemSelected(ScreenHost.contextMenuEntry(activity, STREAM,
                R.string.audio_context_menu_notification_sound));

        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutTheWriteSettingsGrantTheScreenAsksForItFirst() {
        // The app op is denied, so the screen shows a request dialog before it starts the service.
        host.allowWriteSettings(false);
        Audio543164 activity = host.launch(Audio543164.class).get();

        activity.onContextItemSelected(ScreenHost.contextMenuEntry(activity, ASSET,
                R.string.audio_context_menu_notification_sound));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the positive button is clicked, idling lets the screen open the system page for
        // this package's write-settings switch.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void anAssetThatCannotBeReadEndsInError() {
        // Starts the service directly with an asset that is not in the folder, to reach its
        // failure path.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM,
                new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio543164");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
        // After the failure, the alarm default is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
