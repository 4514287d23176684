/*
 * Drives the set-as entries in the context menus of the Podcast and Radio screens and checks the
 * outcome: the file copied into the public ringtone, notification or alarm folder, the default
 * sound set through RingtoneManager, and the toast. setUp resets Host, starts Web, registers
 * MediaStore as the media provider, mounts storage, grants write permission and opens the Podcast
 * screen. Each test then denies a permission, unmounts storage or queues an HTTP response before
 * it picks an entry with setAs. answer and confirm take the place of the system permission screen
 * and press the app's own dialogs. tearDown closes Web and registers null for the cache map name.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound on the Podcast screen, whose rows are two
 * remote episodes (0, 1) and the asset bell.mp3 (2), and the refusals on the Radio screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The remote URL of Podcast row 0; tests either serve it through Web or mark it saved in the
     * cache map under this key.
     */
    private static final String EPISODE = "http://media.example.com/audio/episode-1.mp3";
    /**
     * Created anew in setUp and closed in tearDown.
     */
    private Web web;
    /**
     * The activity that setAs sends menu picks to; the last test replaces it with the Radio
     * screen.
     */
    private Activity screen;

    /**
     * The host's media store: it keeps the rows inserted and answers their MIME type, which
     * RingtoneManager checks before it takes a default.
     */
    public static class MediaStore extends ContentProvider {
        /**
         * Ids are list positions plus one: the first insert returns id 1, and getType reads it
         * back at index 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are only appended, so no id is reused.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id that insert never returned throws IndexOutOfBoundsException; only the row's
            // mime_type is read.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        /**
         * Nothing is deleted or updated and query returns null; the tests use only insert and
         * getType.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        web = new Web();
        Robolectric.setupContentProvider(MediaStore.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so most tests skip the permission request; the ringtone test denies it
        // again.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.serveScreens();
        // Podcast rows: 0 and 1 are remote episodes, 2 is the asset bell.mp3.
        screen = Robolectric.buildActivity(Audio605660.class).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() {
        web.close();
        // Registers null under audio_cache.dat after every test;
        // downloadedFileIsCopiedFromTheCache writes entries into that map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Picks a "set as" entry (group 1 ringtone, 2 notification sound, 3 alarm) in a row's context menu. */
    private void setAs(int group, int row) throws Exception {
        // The menu item's id carries the row index and its group id carries the sound kind; these
        // are the two values the screen receives.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Pending work runs before the caller checks files, settings and toasts.
        Host.idle();
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answer(int result) throws Exception {
        // The permission request shows up as an activity started for a result, carrying the names
        // asked for.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only WRITE_EXTERNAL_STORAGE may be asked for.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // The result returns with the names and their grant results as extras, the form in which
        // the platform reports a permission answer, so the activity's callback runs.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        Host.idle();
    }

    /** Checks the latest dialog's message and presses its OK button. */
    private static void confirm(int message) throws Exception {
        // The check fails if another message is shown, so it also confirms which dialog is up
        // before pressing OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static byte[] bell() throws Exception {
        // Reference bytes: a saved copy of the asset must match them exactly.
        try (InputStream in = Host.app().getAssets().open("audio/bell.mp3")) {
            return in.readAllBytes();
        }
    }

    private static byte[] saved(String folder, String name) throws Exception {
        // Reads a saved file from a public external folder, such as the alarms folder.
        return Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folder), name).toPath());
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        // Group 2 on row 2: the asset bell.mp3 as the notification sound.
        setAs(2, 2);
        assertArrayEquals(bell(), saved(Environment.DIRECTORY_NOTIFICATIONS, "bell.mp3"));
        // The new default points into MediaStore, so the file was inserted there and
        // RingtoneManager accepted its MIME type.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION)
                .toString().startsWith("content://media/"));
        assertEquals("The notification sound was set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileIsFetchedForTheAlarm() throws Exception {
        // No cached copy exists, so row 0 is fetched from Web; its three bytes must reach the
        // alarms folder unchanged, named after the URL's last path segment.
        web.put(EPISODE, 200, "audio/mpeg", new byte[]{7, 8, 9});
        setAs(3, 0);
        assertArrayEquals(new byte[]{7, 8, 9}, saved(Environment.DIRECTORY_ALARMS, "episode-1.mp3"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void downloadedFileIsCopiedFromTheCache() throws Exception {
        // Marking the URL saved with a path makes the app copy that file; the empty request list
        // shows that Web was never asked.
        File file = File.createTempFile("episode", ".mp3");
        Files.write(file.toPath(), new byte[]{4, 5});
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setSaved(EPISODE, true);
        cache.setPath(EPISODE, file.getPath());
        setAs(3, 0);
        assertArrayEquals(new byte[]{4, 5}, saved(Environment.DIRECTORY_ALARMS, "episode-1.mp3"));
        assertTrue(web.requests.isEmpty());
    }

    @Test
    public void missingRemoteFileLeavesTheDefaultAndSaysSo() throws Exception {
        // Nothing was put into Web for EPISODE, so the fetch fails, ALARM_ALERT stays unset and a
        // failure toast is shown.
        setAs(3, 0);
        assertNull(Settings.System.getString(Host.app().getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneWaitsForTheStoragePermissionAndItsRationale() throws Exception {
        // First round: denied with no rationale due, so the request goes straight to the system
        // and the ringtone setting stays empty.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAs(1, 2);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(Settings.System.getString(Host.app().getContentResolver(), Settings.System.RINGTONE));
        // Second round: with a rationale due, the app first shows its explanation and asks again
        // only after OK; granting then completes the copy.
        shadowOf(Host.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        setAs(1, 2);
        confirm(R.string.file_save_permission_request);
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(bell(), saved(Environment.DIRECTORY_RINGTONES, "bell.mp3"));
        assertEquals("The ringtone was set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmWaitsForTheWriteSettingsScreen() throws Exception {
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        String app = screen.getPackageName();
        // MODE_ERRORED makes writing settings look forbidden, so the app explains why it needs it
        // and then opens the manage-write-settings screen for its own package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        setAs(3, 2);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app, settings.intent.getDataString());
        // The op is allowed before the result arrives, so the pending set-as step passes the check
        // when it resumes and saves the alarm.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertArrayEquals(bell(), saved(Environment.DIRECTORY_ALARMS, "bell.mp3"));
    }

    /** The Radio screen's rows: the live stream Example FM (0), the asset chime.mp3 (1), a remote file (2). */
    @Test
    public void radioRefusesWithoutStorageForALiveStreamAndARingtoneWithoutTelephony() throws Exception {
        screen = Robolectric.buildActivity(Audio583566.class).setup().get();
        Host.idle();
        // With storage unmounted, even the asset on row 1 is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setAs(2, 1);
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, the live stream on row 0 is refused for the alarm.
        setAs(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes the device report no telephony, and the ringtone request is
        // refused.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setAs(1, 1);
        assertEquals("This Wi-Fi-only device has no ringtone to set", ShadowToast.getTextOfLatestToast());
        // Three toasts in all: one for each refusal and no others.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
