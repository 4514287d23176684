/*
 * Patches one cache file from outside the map that the screens use, then persists it through
 * AudioCacheSaver.save. It enters the foreground on every start, and requests run one at a time on
 * the IntentService thread.
 */
package com.dorvezo.iza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: in
 * AUDIO_CACHE_FILENAME, KEY becomes saved and DOWNLOADED with PATH. The map registered under that
 * name is used when there is one, else the file is read (or a new map begun); the map is then
 * saved to the file. The reply, SAVED or ERROR, echoes every extra of the request (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.dorvezo.iza.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvezo.iza.extra.KEY");
        // A registered map is changed in place, so whoever holds it sees the new entry at once.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        boolean saved = false;
        try {
            if (map == null) {
                // A map built here has no delete listener and is not registered; evictions while
                // reading or adding delete saved files unreported.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                File file = getFileStreamPath(name);
                if (file.exists())
                    try (InputStream in = new FileInputStream(file)) {
                        map.read(in);
                    }
            }
            // setPath creates the entry when missing, or moves it to the most recent end, before
            // the flag and status are set.
            map.setPath(key, intent.getStringExtra("com.dorvezo.iza.extra.PATH"));
            map.setSaved(key, true);
            // On a registered map this notifies its status listener when the status actually
            // changed.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = AudioCacheSaver.save(this, name, map);
        } catch (IOException | RuntimeException e) {
            // saved stays false, so the reply is ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dorvezo.iza.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
