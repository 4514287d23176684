/*
 * Answers, through static checks of the connectivity service and the storage state, whether the
 * cache may download; isDownloadAllowed combines the two checks.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions under which the cache downloads and keeps files.
 */
public class NetworkPrefs {
    /** The application context, set by AudioCacheService.onCreate before any check can run. */
    static Context context;

    /** True while the active network is connected. */
    public static boolean isAvailable() {
        // getActiveNetworkInfo gives null when there is no active network, and that counts as
        // unavailable.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while external storage, where the cached audio files live, is mounted. */
    public static boolean isStorageReady() {
        // Read-only media reports a state other than MEDIA_MOUNTED, so it counts as not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads need both a network and storage to write to. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && isStorageReady();
    }
}
