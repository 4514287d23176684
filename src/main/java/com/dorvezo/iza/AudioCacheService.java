/*
 * Keeps the audio download state for one selected cache file in an in-memory AudioCacheMap and
 * drives helper services that load, save, update and download, sending them intents and getting
 * local broadcasts back. Calls such as selectFile, download, deleteCachedFile and cancelDownload
 * start those helpers. Their replies reach four inner receivers, which update the current map, the
 * pending-download set, the foreground counter and the in-flight load and save names, then
 * re-broadcast AudioCache actions. Maps pass to and from the loader and saver through a static
 * registry keyed by file name.
 */
package com.dorvezo.iza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance through the LocalBinder returned from onBind. The setters and
 * lookups below all act on the current map, and after onDestroy has cleared it they do nothing or
 * return empty or false values.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * lastChangeTime is stamped by statusListener and by completed loads and merges; lastSaveTime
     * is stamped only by a confirmed save. For example, a change at 5000 ms after a save at 4000
     * ms leaves the map dirty until the next SAVED reply.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * currentFile names the file whose map sits in cache, and "" means none is selected yet.
     * loadingFile and savingFile hold the name of the load or save now in flight, so a second
     * request for the same name is dropped and replies for other names are ignored; "" means idle.
     * A non-empty nextFile is loaded as soon as a save reply arrives.
     */
    private String currentFile = "", loadingFile, nextFile = "", savingFile;
    /**
     * URLs whose download was started here or reported DOWNLOADING. The set is created on first
     * add and set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private CacheBinding.StatusListener listener;
    /**
     * Count of download starts holding the foreground notification. Each started download adds
     * one. Each finish handler that takes one off clamps the count at 0, saves the map if dirty
     * and leaves the foreground state with the notification removed.
     */
    private int foregroundCount;
    /**
     * Static and shared, created lazily as a ConcurrentHashMap. The saver's intent carries only
     * the FILENAME extra, so a map is registered here before a save; after a LOADED reply the
     * loaded map is looked up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * First constructor argument of every AudioCacheMap this service builds, whether at field
     * initialization, in onCreate or in setCurrentFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises foregroundCount by one, even when the service is already in the
     * foreground. Reusing the same notification id makes repeat calls replace the single download
     * notification rather than add another.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, which is how a name is
     * dropped; otherwise any existing entry for the name is replaced.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cache != null)
            cacheMaps.put(fileName, cache);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before any registration has created the registry, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Records a persistent flag named "notfound_" plus the file name in this service's private
     * preferences. mergeCachedFile reads it to skip files that were already merged and deleted, or
     * that were reported missing during a merge. apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Answers false for an empty name or missing preferences, so a name with no flag is treated as
     * one still worth merging.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Only one save per name is in flight: a request naming savingFile is dropped until the
     * saver's SAVED, CANCELLED or ERROR reply resets it to "". The map is registered before the
     * saver starts because the intent carries only the name. ContextCompat.startForegroundService
     * obliges the saver on Android O and later to call startForeground.
     */
    private void saveFile(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;
        if (fileName.equals(savingFile))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(fileName, cache);
        intent.putExtra("com.dorvezo.iza.extra.FILENAME", fileName);
        savingFile = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Loads use a plain startService. The same-name guard relies on loadingFile, which the loader
     * receiver clears on a matching non-merge reply. Clearing nextFile when it names this file
     * stops the saver receiver from starting the same load a second time.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFile))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.dorvezo.iza.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(nextFile))
            nextFile = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each setter forwards to the current map only, so maps of other files held in the registry
     * are not touched. With cache null after onDestroy the call does nothing.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null)
            cache.setSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null)
            cache.setSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean saved) {
        if (cache != null)
            cache.setSaved(key, saved);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. Its LOADED reply then
     * merges that map with the current one, adopts it as current, deletes the file and flags the
     * name as not found. Names already flagged and the current file are skipped, and an empty key
     * does nothing.
     */
    public final void mergeCachedFile(String key) {
        if (key.length() > 0 && !isNotFound(this, key)) {
            if (!key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dorvezo.iza.extra.FILENAME", key);
                intent.putExtra("com.dorvezo.iza.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Three cases. When currentFile is "", the first selection of "a" merges the startup map into
     * "a", so entries recorded before any file was chosen are kept. Selecting "a" again returns at
     * once. A later switch to "b" first saves "a", then starts "b" from its registered map or a
     * fresh empty one. With cache null there is no save and no merge.
     */
    public final void selectFile(String file) {
        if (file.length() <= 0)
            return;
        if (cache != null) {
            if (file.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(file, true);
                return;
            }
            saveCurrentFile();
        }
        setCurrentFile(file, false);
    }

    /**
     * When no map is registered for the file, a placeholder map is registered and an asynchronous
     * load is started: with the merge flag the current map, else a fresh empty one. The LOADED
     * broadcast later calls this again with merge = true, so anything recorded in the placeholder
     * map is merged into the loaded map.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap loaded = getCacheMap(file);
        if (loaded == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // The placeholder gets statusListener here, so status changes it reports while the
            // load runs still stamp lastChangeTime and are broadcast.
            cache.statusListener = statusListener;
            registerCacheMap(file, cache);
            loadFile(file);
        } else {
            // A map taken from the registry gets this service's listeners, so its delete results
            // and status changes are reported here once it is current.
            loaded.deleteListener = deleteListener;
            loaded.statusListener = statusListener;
            // The loaded != cache test avoids merging a map into itself when the registry still
            // holds the same map as cache.
            if (merge && cache != null && loaded != cache)
                loaded.merge(cache);
            cache = loaded;
        }
        // currentFile is set in both branches, so the LOADED reply for this name passes the
        // currentFile check in the loader receiver.
        currentFile = file;
    }

    /**
     * Saves the current map under currentFile. With currentFile "", both the registration and the
     * save ignore the name and nothing happens.
     */
    private void saveCurrentFile() {
        registerCacheMap(currentFile, cache);
        saveNamed(currentFile);
    }

    /**
     * Used when the last foreground hold is released and in onDestroy, so an unchanged map is not
     * rewritten.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveFile(currentFile, cache);
        }
    }

    /**
     * Only a strictly later change counts. With lastChangeTime 4000 and lastSaveTime 4000 the map
     * is clean, and with both still 0 before any change it is clean too.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every notification uses the "audio_cache" channel created in
     * onCreate and the settings made here. PROGRESS updates change the text and progress on this
     * same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The current file is saved from the current map, any other from the map registered for it.
     */
    private void saveNamed(String fileName) {
        // An empty name makes saveFile return without saving.
        saveFile(fileName, currentFile.equals(fileName) ? cache : getCacheMap(fileName));
    }

    /**
     * Adding a key already present has no effect, so repeated DOWNLOADING reports for one URL
     * leave a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Answers false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadDefault(String url) {
        // The screens' cache-sync tasks call this from their worker thread; the download state is
        // kept on the main thread, so the request is handed over to it.
        if (Looper.myLooper() != Looper.getMainLooper())
            return new Handler(Looper.getMainLooper()).post(() -> download(url, false, false, null));
        // On the main thread the request runs directly and returns download's own result. From
        // another thread the returned value only says whether the post was queued.
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a saved copy still exists on disk, or
     * when a download was started. Returns false when there is no map, the URL is empty or
     * NetworkPrefs reports no network. The overwrite flag only bypasses the saved-copy check; the
     * downloader is always sent OVERWRITE false.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onSuccess) {
        // A repeat request for a URL already downloading returns true without starting another
        // download or taking another foreground hold.
        if (isPending(url))
            return true;
        if (cache != null)
            if (!TextUtils.isEmpty(url)) {
                // A saved item whose file still exists is reported as READY, played at once with
                // autoplay, and not downloaded again. If the file is missing from disk, the method
                // falls through to a fresh download.
                if (!overwrite && cache.isSaved(url)) {
                    String path = cache.getPath(url);
                    if (new File(path).exists()) {
                        cache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, path);
                        if (autoplay && onSuccess != null)
                            try {
                                onSuccess.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        return true;
                    }
                }
                if (NetworkPrefs.isAvailable()) {
                    // Only a download that is started holds the foreground notification, since
                    // only its finish handler releases it.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // QUEUED is set before the downloader starts, so cancelDownload, which acts
                    // only on QUEUED or DOWNLOADING items, can cancel it right away.
                    cache.setStatus(url, CacheItem.Status.QUEUED);
                    // mkdirs makes sure the cache directory exists before the downloader writes
                    // into it. It returns false when the directory already exists, and that result
                    // is ignored.
                    new File(cache.getDirectory()).mkdirs();
                    // A fresh path is generated and stored on the item first, so TO_PATH below
                    // reads back the stored value.
                    String path = cache.createPath(url);
                    cache.setPath(url, path);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.dorvezo.iza.extra.FROM_URI", url);
                    intent.putExtra("com.dorvezo.iza.extra.TO_PATH", cache.getPath(url));
                    intent.putExtra("com.dorvezo.iza.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that was current when it started.
                    // FileDownloaderReceiver compares this tag with currentFile to decide whether
                    // the result belongs to the current map or must be handed to AudioCacheUpdater
                    // for another file.
                    intent.putExtra("com.dorvezo.iza.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.dorvezo.iza.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onSuccess != null)
                        intent.putExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT", onSuccess);
                    intent.putExtra("com.dorvezo.iza.extra.OVERWRITE", false);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.dorvezo.iza.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    startService(intent);
                    // The URL joins pendingDownloads only after the downloader has been started,
                    // matching the foreground hold taken above.
                    addPendingDownload(url);
                    return true;
                }
            }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state produce a CANCEL request. A CANCELLED broadcast
     * for the URL is then handled by FileDownloaderReceiver, which sets the status and releases
     * the hold. A null or empty URL or a missing map does nothing.
     */
    public final void cancelDownload(String url) {
        if (cache != null)
            if (url != null && url.length() > 0) {
                CacheItem.Status status = cache.getStatus(url);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.dorvezo.iza.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dorvezo.iza.extra.FROM_URI", url);
                    intent.putExtra("com.dorvezo.iza.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dorvezo.iza.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
    }

    /**
     * These lookups return "", false or CacheItem.empty() when there is no current map, which is
     * the state after onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isSaved(String key) {
        return cache != null ? cache.isSaved(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Returns true whenever the map exists, a network is reported available and the key is marked
     * saved, even when the stored path is empty and nothing is deleted. If the file is present,
     * DeleteFileTask deletes it and its callback updates the map and broadcasts. If the file is
     * already gone, the item is marked unsaved and READY at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean acted = false;
        if (cache != null)
            if (!TextUtils.isEmpty(key) && NetworkPrefs.isAvailable() && cache.isSaved(key)) {
                final String path = cache.getPath(key);
                if (!TextUtils.isEmpty(path)) {
                    if (new File(path).exists()) {
                        // The map is held here, since onDestroy may clear cache before the task
                        // ends.
                        final AudioCacheMap map = cache;
                        DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    map.setSaved(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cache.setSaved(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                acted = true;
            }
        return acted;
    }

    /**
     * Turns the map's own deletion reports into the same DELETED or ERROR broadcasts that
     * deleteCachedFile sends.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this line
     * or the map would receive a null DeleteListener. statusListener is declared further down and
     * is therefore still null here, which is why onCreate attaches it afterwards.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Like every broadcast helper below, this sends through localBroadcastManager, which onCreate
     * assigns, so these helpers rely on onCreate having run.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FROM_URI", key);
        bcast.putExtra("com.dorvezo.iza.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sent after a normal load is adopted as current and after a merge, carrying the loaded file's
     * name in both cases.
     */
    final void broadcastLoaded(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * Handles the loader's replies. A normal LOADED is adopted only while its name is still
     * current, and a merge LOADED only when its name is not current. CANCELLED, FILE_NOT_FOUND and
     * ERROR act on a normal load only when the name equals loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.iza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge replies, caused by mergeCachedFile, are told apart by the
                    // MERGE_AND_DELETE extra on the reply.
                    boolean isMerge = intent.getBooleanExtra("com.dorvezo.iza.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;
                    if (isMerge) {
                        // merge the loaded file into the current cache, then drop the loaded file
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // Nothing is merged when no map is registered under the name, and then
                            // no LOADED broadcast is sent.
                            AudioCacheMap loaded = getCacheMap(fileName);
                            if (loaded != null) {
                                if (loaded != null) {
                                    loaded.deleteListener = deleteListener;
                                    loaded.statusListener = statusListener;
                                    if (loaded != cache && cache != null)
                                        loaded.merge(cache);
                                    // After loaded.merge(cache), the loaded map becomes current
                                    // and is registered under currentFile, so its content is saved
                                    // under the current name rather than the merged file's name.
                                    cache = loaded;
                                    registerCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted in the background with an
                                // empty callback, so a failed delete is not reported.
                                File obsolete = getFileStreamPath(fileName);
                                String obsoletePath = obsolete.getAbsolutePath();
                                if (obsolete.exists()) {
                                    DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(obsoletePath);
                                }
                                // Flagging the name stops later mergeCachedFile calls from loading
                                // it again. Dropping it from the registry keeps getCacheMap from
                                // returning the adopted map under its old name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime marks the adopted map dirty, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A reply for a file that is no longer current is not adopted; only
                        // loadingFile is cleared. For example, select "a" and record an item in
                        // the placeholder; LOADED "a" then calls setCurrentFile with merge true,
                        // which merges the placeholder into the loaded map and makes that map
                        // current.
                        if (fileName.equals(currentFile)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(nextFile))
                                nextFile = "";
                            // The load counts as a change, so the adopted map is written at the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            } else if ("com.dorvezo.iza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                // Only the in-flight load is reported as CANCELLED; a reply for any other name is
                // dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.dorvezo.iza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                // A file missing during a merge is flagged, so mergeCachedFile does not ask for it
                // again. A file missing on a normal load is reported as a generic error, and the
                // placeholder map stays current.
                if (intent.getBooleanExtra("com.dorvezo.iza.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dorvezo.iza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                // Merge errors are ignored without flagging the name, so a later mergeCachedFile
                // call tries that file again.
                if (intent.getBooleanExtra("com.dorvezo.iza.extra.MERGE_AND_DELETE", false))
                    return;
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * DOWNLOADED carries the URL and the local path. It is sent both for downloads finished for
     * the current map and for confirmations from AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FROM_URI", key);
        bcast.putExtra("com.dorvezo.iza.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * DELETED is sent both from the deleteCachedFile callback and from deleteListener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FROM_URI", key);
        bcast.putExtra("com.dorvezo.iza.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sends ERROR with a message and the key. broadcastError below sends the same action with an
     * empty FILE and no message, for when no detail is known.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.ERROR_MESSAGE", errorMessage);
        bcast.putExtra("com.dorvezo.iza.extra.FILE", key);
        localBroadcastManager.sendBroadcast(bcast);
    }

    final void broadcastError() {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvezo.iza.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sets up the state every other method relies on: the static NetworkPrefs context, the local
     * broadcast manager, the notification channel, the current map's status listener and the four
     * reply receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkPrefs.context is a static field; it is given the application context, which
        // outlives this service.
        NetworkPrefs.context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. A new one is made only when the field is null
        // or holds the AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and nulls the field, so there is one registration per receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvezo.iza.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvezo.iza.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvezo.iza.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.iza.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvezo.iza.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.iza.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as null. Setting them to "" here gives them the
                // idle value the rest of the code compares against.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvezo.iza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvezo.iza.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.iza.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvezo.iza.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.iza.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do no work here beyond the start
     * itself. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvezo.iza.AudioCache.action.START")) {
        } else if ("com.dorvezo.iza.AudioCache.action.SAVE_CACHE".equals(action)) {
            // An empty or missing FILENAME falls back to currentFile. If both are empty, the save
            // or load call returns without acting.
            String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, the save is requested only while lastChangeTime is later
            // than lastSaveTime; without it a save is always requested.
            if (!intent.getBooleanExtra("com.dorvezo.iza.extra.ONLY_IF_CHANGED", false) || isDirty())
                saveNamed(fileName);
        } else if ("com.dorvezo.iza.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        } else if ("com.dorvezo.iza.AudioCache.action.SET_ITEM".equals(action)) {

        } else if ("com.dorvezo.iza.AudioCache.action.DOWNLOAD".equals(action)) {
            // DOWNLOAD and DELETE read the URL from FROM_URI and call the same methods bound
            // clients use, so the same pending, saved and network rules apply.
            String url = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvezo.iza.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvezo.iza.extra.AUTOPLAY", false);
            PendingIntent onSuccess = intent.getParcelableExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, onSuccess);
        } else if ("com.dorvezo.iza.AudioCache.action.DELETE".equals(action)) {
            String url = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no late reply can change state while it is being
        // torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveFile registers the map in the static registry before starting the saver, so the map
        // stays reachable by name after cache is set to null below.
        saveIfChanged();
        if (cache != null) {
            // Detaching both listeners stops the still-registered map from calling back into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. Only URLs still in pendingDownloads release a foreground
     * hold. A SAVED reply with a key always broadcasts DOWNLOADED, whether pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.iza.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.iza.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorvezo.iza.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorvezo.iza.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent onSuccess = intent.getParcelableExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT");
                        if (onSuccess != null) {
                            try {
                                onSuccess.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Every finish handler releases the hold the same way: clamp at 0 so an
                        // extra reply cannot drive the count negative, save if dirty, then
                        // stopForeground(true), which also removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorvezo.iza.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR replies from the updater only release the hold of a pending
                // URL; they broadcast nothing.
                String key = intent.getStringExtra("com.dorvezo.iza.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            } else if ("com.dorvezo.iza.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.iza.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * Handles replies from FileDownloader. The AUDIO_CACHE_FILENAME tag set in download decides
     * isCurrent. A reply is applied to the current map when it is tagged with currentFile or when
     * the map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String taggedFileName = intent.getStringExtra("com.dorvezo.iza.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current that finishes after a switch to
            // "b" has isCurrent false. It still updates the map if "b" holds the URL, and its
            // DOWNLOADED reply is also forwarded to the updater for "a".
            boolean isCurrent = taggedFileName != null && taggedFileName.equals(currentFile);

            if ("com.dorvezo.iza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.dorvezo.iza.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Recording the URL as pending lets the finish handlers below recognise it
                        // even when its tag no longer matches currentFile.
                        addPendingDownload(key);
                        Intent bcast = new Intent();
                        bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.DOWNLOADING");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.dorvezo.iza.extra.FROM_URI", key);
                        bcast.putExtra("com.dorvezo.iza.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(bcast);
                    }
            }

            if ("com.dorvezo.iza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.dorvezo.iza.extra.TO_PATH");
                        cache.setSaved(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvezo.iza.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onSuccess = intent.getParcelableExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT");
                            if (onSuccess != null) {
                                try {
                                    onSuccess.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }
                        // A hold is released for every current-tagged reply, and for other replies
                        // only while the URL is pending. For example, a reply tagged "a" after a
                        // switch to "b", with the URL still pending, releases one hold.
                        boolean decrement = false;
                        if (isCurrent)
                            decrement = true;
                        else if (isPending(key))
                            decrement = true;
                        // The URL leaves pendingDownloads even when no hold is released.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.dorvezo.iza.extra.TO_PATH");
                        // Tag, key and path must all be non-empty to forward. The updater intent
                        // copies every extra of the downloader's broadcast, including any autoplay
                        // PendingIntent, and then sets the file name, key and path explicitly.
                        if (taggedFileName != null && !taggedFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.dorvezo.iza.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dorvezo.iza.extra.AUDIO_CACHE_FILENAME", taggedFileName);
                            updateIntent.putExtra("com.dorvezo.iza.extra.KEY", key);
                            updateIntent.putExtra("com.dorvezo.iza.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.dorvezo.iza.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification; it changes neither the map nor sends any
                // broadcast.
                String key = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cache.contains(key)) {
                        long progress = intent.getLongExtra("com.dorvezo.iza.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.dorvezo.iza.extra.TOTAL_BYTES", 0);
                        String destFileName = "";
                        String path = intent.getStringExtra("com.dorvezo.iza.extra.TO_PATH");
                        if (path != null) {
                            // The display name is the part after the last '/', or after the last
                            // backslash when there is no '/'. For "/files/audio/a1.mp3" it is
                            // "a1.mp3"; a path with neither separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0) {
                                pos++;
                                destFileName = path.substring(pos);
                            } else {
                                destFileName = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(destFileName)
                                .setProgress((int) fileSize, (int) progress, false)
                                .build();
                        // Notifying under the foreground notification's id replaces the text and
                        // progress bar it shows.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.dorvezo.iza.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key))
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // A download tagged with an earlier file whose key the current map lacks is
                    // still released here while it is pending.
                    boolean decrement = false;
                    // The release rule matches the DOWNLOADED branch, but here the URL leaves
                    // pendingDownloads only when a hold is released.
                    if (isCurrent)
                        decrement = true;
                    else if (isPending(key))
                        decrement = true;
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorvezo.iza.FileDownloader.broadcast.ERROR".equals(action)) {
                // The downloader's message is passed on when present; otherwise a generic ERROR
                // without a message is sent. The hold is then released the same way as for
                // CANCELLED.
                String key = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dorvezo.iza.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.ERROR");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.dorvezo.iza.extra.ERROR_MESSAGE", errorMessage);
                            bcast.putExtra("com.dorvezo.iza.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(bcast);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean decrement = false;
                    if (isCurrent)
                        decrement = true;
                    else if (isPending(key))
                        decrement = true;
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change reported by a map holding this listener stamps lastChangeTime,
     * broadcasts STATUS_CHANGE with the enum name, and is forwarded to listener when one is set.
     * This includes maps that were current earlier, since switching files does not detach it.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorvezo.iza.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvezo.iza.extra.STATUS", status.name());
            intent.putExtra("com.dorvezo.iza.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles replies from the saver; only a reply for savingFile is acted on. SAVED stamps
     * lastSaveTime and broadcasts SAVED. CANCELLED and ERROR leave lastSaveTime alone, so the map
     * stays dirty and a later saveIfChanged tries again. Every matching reply clears savingFile
     * and starts any queued nextFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.iza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvezo.iza.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvezo.iza.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(bcast);
                    savingFile = "";
                    // The queued load starts only after the save has settled. Because savingFile
                    // is already cleared, a save requested by that load's flow is not dropped.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.dorvezo.iza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.dorvezo.iza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvezo.iza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
}
