/*
 * Handles one request at a time on IntentService's worker thread: onHandleIntent reads the item,
 * asset folder and sound type extras and calls setSound, which copies the audio obtained from open
 * into a public folder, registers it with the media store and makes it the default. Any
 * IOException or RuntimeException along that path counts as failure. The toast is posted to the
 * main looper because the worker thread has no looper of its own.
 */
package com.dorvezo.iza;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track is copied
 * into the public Ringtones, Notifications or Alarms folder, from the APK assets, from the
 * download cache or from its remote URL, then entered in the media store and made the default.
 * The outcome is shown as a toast and broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions all begin with this prefix, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.dorvezo.iza.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to set, so neither a toast nor a broadcast is sent.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone; any value other than the notification or alarm
        // constant also gets the ringtone label here and the Ringtones folder in setSound.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done;
        try {
            setSound(item, folder, type);
            done = true;
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        final String message = getString(done ? R.string.sound_was_set : R.string.unable_to_set_sound, typeName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // Receivers need a filter with this action and CATEGORY_DEFAULT, since every category on
        // the intent must appear in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        // The copy is named after the URI's last path segment, so setting the same track again
        // overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream; both streams are
            // closed even when a read or write throws.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        // An earlier entry for the same file is replaced, so the media store holds it only once.
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        // Guessed from the file extension, e.g. .mp3; null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Each flag is true only for its own type, matching the folder chosen at the start.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null)
            throw new IOException("The media store did not take " + path);
        // A SecurityException here, when the app may not write system settings, is a
        // RuntimeException and so ends as a failure report.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Assets are read from the playlist folder, downloads from the cache; anything else is fetched
     * from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Opened through the app's AssetManager, under the path AudioService builds from the
        // folder and the item's uri.
        if (item.isAsset())
            return getAssets().open(AudioService.assetPath(folder, item.uri));
        String cached = AudioService.cachedFile(item.uri);
        // cachedFile gives null when no local copy is known, and only then does the item come from
        // the network.
        if (cached != null)
            return new FileInputStream(cached);
        return new URL(item.uri).openStream();
    }
}
