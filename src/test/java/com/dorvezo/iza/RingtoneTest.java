package com.dorvezo.iza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as notification or alarm sound (issue 6) on the Podcast screen, whose rows are two remote
 * episodes (0, 1) and the asset bell.mp3 (2).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String EPISODE = "http://media.example.com/audio/episode-1.mp3";
    private Web web;
    private ActivityController<Audio605660> screen;

    /**
     * The host's media store: it keeps the rows inserted and answers their MIME type, which
     * RingtoneManager checks before it takes a default.
     */
    public static class MediaStore extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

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
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.serve(AudioService.class, "com.dorvezo.iza.audio.action.START", true);
        Host.serve(AudioCacheService.class, null, true);
        screen = Robolectric.buildActivity(Audio605660.class).setup();
        Host.idle();
    }

    @After
    public void tearDown() {
        web.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Picks a "set as" entry (group 2 notification sound, 3 alarm) in a row's context menu. */
    private void setAs(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        Host.idle();
    }

    private static byte[] saved(String folder, String name) throws Exception {
        return Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folder), name).toPath());
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        setAs(2, 2);
        try (InputStream in = Host.app().getAssets().open("audio/bell.mp3")) {
            assertArrayEquals(in.readAllBytes(), saved(Environment.DIRECTORY_NOTIFICATIONS, "bell.mp3"));
        }
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION)
                .toString().startsWith("content://media/"));
        assertEquals("The notification sound was set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileIsFetchedForTheAlarm() throws Exception {
        web.put(EPISODE, 200, "audio/mpeg", new byte[]{7, 8, 9});
        setAs(3, 0);
        assertArrayEquals(new byte[]{7, 8, 9}, saved(Environment.DIRECTORY_ALARMS, "episode-1.mp3"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void downloadedFileIsCopiedFromTheCache() throws Exception {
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
        setAs(3, 0);
        assertNull(Settings.System.getString(Host.app().getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
