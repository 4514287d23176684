/*
 * Persists a registered cache map on the IntentService worker thread. The static helpers are
 * shared with AudioCacheUpdater, which uses the same foreground notification and the same save
 * routine.
 */
package com.dorvezo.iza;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and replies
 * SAVED, or ERROR when no map is registered or the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start puts them
     * in the foreground, on the cache's "audio_cache" channel.
     */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // Called on every start command, before the intent is queued, so the service enters the
        // foreground soon after startForegroundService as Android requires.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /** Saves map as name; false when that failed. */
    static boolean save(Service service, String name, AudioCacheMap map) {
        // MODE_PRIVATE creates the file or replaces its contents; try-with-resources closes the
        // stream, and write has already flushed its buffer.
        try (OutputStream out = service.openFileOutput(name, MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            // Any I/O failure, in opening, writing or closing, gives false.
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // Without a registered map nothing is written.
        boolean saved = map != null && save(this, name, map);
        // Unlike the loader's reply, only FILENAME is sent back, not the other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dorvezo.iza.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.dorvezo.iza.extra.FILENAME", name));
    }
}
