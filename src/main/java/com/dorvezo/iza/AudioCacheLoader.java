/*
 * Loads one saved cache map on the IntentService worker thread, one request at a time, and reports
 * the outcome as a local broadcast whose action ends in the result.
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
 * Reads the cache file FILENAME from the app's files directory into a new map and registers it
 * under that name before it sends LOADED. A missing file gives FILE_NOT_FOUND and an unreadable
 * one ERROR. Each reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else try (InputStream in = new FileInputStream(file)) {
            // The fresh map has no delete listener, so entries beyond the default capacity are
            // evicted during read and their saved files deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Registration comes only after the whole file has been read, so a failed read never
            // publishes a half-filled map.
            AudioCacheService.registerCacheMap(name, map);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers records the map cannot parse, such as an unknown status
            // name.
            result = "ERROR";
        }
        // putExtras copies every extra of the request into the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dorvezo.iza.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
