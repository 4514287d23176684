/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist through Playlist.PlaylistLoader and rejects it when it is older than a max age. EXPAND
 * builds a larger playlist from four string-array resources through Playlist.PlaylistExpander and
 * can save it afterwards. SAVE writes the current playlist to a file. Each step's ExpandStatus is
 * kept in a field and committed to shared preferences, which the static getters read back, and
 * outcomes go out as local broadcasts. The static currentPlaylist carries the playlist from a
 * successful load, or from setCurrentPlaylist, into later EXPAND and SAVE requests. CANCEL is
 * handled in onStartCommand by setting flags that the worker checks between steps.
 */
package com.dorvezo.iza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio583566_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they run.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true by CANCEL and not cleared in this class. LOAD and EXPAND check it, SAVE does
     * not.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio583566_PlaylistManager() {
        super("Audio583566_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist stored in the given file,
     * whatever its age.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, because that check needs maxAge >
        // 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio583566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the instance created by savePlaylist, so it is left
        // running. A running or pending expander is cancelled either way.
        if (status != ExpandStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent. createLoadIntent always
                // sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // With a null filename, the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist pl = loadPlaylist(filename, maxAge);

                // Checked after the load, since a CANCEL can arrive on the main thread while it
                // runs. A playlist that has just loaded is then not broadcast, even though
                // loadPlaylist has already passed it to AudioService.
                if (cancelled
                        || (loader != null && loader.isCancelled()
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(ExpandStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast whether the playlist was loaded
                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success and feeds later EXPAND and SAVE
                        // requests.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
                // The source playlist comes from an earlier LOAD or from setCurrentPlaylist. When
                // it is null, the request ends as ERROR_EXPANDING with neither a filename nor an
                // id.
                final Playlist pl = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean saveAfterExpanding;
                String saveFilename;

                if (pl != null) {
                    playlistId = pl.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a non-empty filename. A missing (null) filename
                    // still lets the flag through, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveFilename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false);

                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the build, so
                            // onStartCommand or onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, and the four
                                // resource arrays go together into addTracks.
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.version = pl.version;
                                expandedPlaylist = expander.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }

                    // A cancel during the build wins over a built result, so nothing is broadcast
                    // or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces
                        // currentPlaylist and is broadcast. Saving comes last, so its status
                        // overwrites EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                final Playlist pl = currentPlaylist;
                // Uses whatever currentPlaylist holds. A null playlist or an empty filename ends
                // in ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a PlaylistLoader and saves through it. Success sets SAVED and sends
     * the saved broadcast. A null playlist, an empty filename or an IOException sets ERROR_SAVING
     * and sends an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean failed = true;

        if (pl != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(ExpandStatus.SAVING);
                loader = new Playlist.PlaylistLoader(pl);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    failed = false;
                    setStatus(ExpandStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (failed) {
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written before preferences, so a broadcast built right after the call reports
     * the new value.
     */
    private void setStatus(ExpandStatus expandStatus) {
        status = expandStatus;
        saveStatus(SHARED_PREF_KEY_STATUS, expandStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The error broadcast carries the current status name, which callers set just before calling.
     * Filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancel, load failure, staleness, a missing file or an IOException. Each case
     * except cancel records its own status, which the not-loaded broadcast then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the load, so time spent loading does not add to the
                // age.
                long current = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns without changing the status; the caller reports it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(ExpandStatus.ERROR_LOADING);
                    return null;
                }

                // For example, with the 24-hour default of 86,400,000 ms, a timestamp from 25
                // hours earlier gives an age of 90,000,000, which is stale. A timestamp in the
                // future gives a negative age, which is also stale.
                long age = current - loader.timestamp;

                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(ExpandStatus.STALE);
                    return null;
                }

                pl = loader.toPlaylist(this);
                setStatus(ExpandStatus.FRESH);
                // AudioService receives the playlist here, before the caller's cancel check and
                // broadcast.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                setStatus(ExpandStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ExpandStatus.ERROR_LOADING);
                return null;
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name must match an ExpandStatus constant,
     * because valueOf throws otherwise.
     */
    static ExpandStatus getStatus(ContextWrapper contextWrapper) {
        ExpandStatus status = ExpandStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
            String statusName = prefs.getString(SHARED_PREF_KEY_STATUS, ExpandStatus.UNKNOWN.name());
            status = ExpandStatus.valueOf(statusName);
        }

        return status;
    }

    private void saveStatus(String key, ExpandStatus expandStatus) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, expandStatus.name());
                // commit writes synchronously, so getStatus called from another component after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefsName() {
        return SHARED_PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == ExpandStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        ExpandStatus expandStatus = getStatus(contextWrapper);
        // Counts EXPANDING as loading as well.
        return (expandStatus == ExpandStatus.LOADING || expandStatus == ExpandStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        ExpandStatus expandStatus = getStatus(contextWrapper);
        // Counts EXPANDING as saving as well.
        return (expandStatus == ExpandStatus.SAVING || expandStatus == ExpandStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Action strings are matched in both onStartCommand and onHandleIntent.
     */
    final static String ACTION_LOAD = "com.dorvezo.iza.Audio583566.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = "com.dorvezo.iza.Audio583566.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE = "com.dorvezo.iza.Audio583566.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.dorvezo.iza.Audio583566.PlaylistManager.action.CANCEL";
    private final static String EXTRA_FILENAME = "com.dorvezo.iza.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = "com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "com.dorvezo.iza.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions are sent only through LocalBroadcastManager, with CATEGORY_DEFAULT added.
     */
    final static String BROADCAST_PLAYLIST_LOADED = "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.ERROR";

    private final static String SHARED_PREF_KEY_STATUS = "STATUS";
    final static String SHARED_PREFS_NAME = "com.dorvezo.iza.Audio583566.PlaylistManager.";
    private final static String SHARED_PREFS_FILE = "com.dorvezo.iza.Audio583566.PlaylistManager";

    /**
     * 24 hours, which is 86,400,000 ms.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * DateUtils.HOUR_IN_MILLIS;
}
