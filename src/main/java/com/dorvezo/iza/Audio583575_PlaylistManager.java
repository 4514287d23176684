/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, reporting progress
 * through a status kept both in a field and in private shared preferences, and through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources through PlaylistExpander and may then save it, and SAVE writes the
 * current playlist. The static currentPlaylist is the state these actions and the static accessors
 * share. CANCEL is acted on in onStartCommand, on the main thread, because the worker handles
 * queued intents one at a time and would only reach it after the running work.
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

public class Audio583575_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; successful LOAD and EXPAND replace it, EXPAND
   * and SAVE read it, and setCurrentPlaylist lets other code set it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status that the error and not-loaded broadcasts report; setStatus also
   * persists it so the static getStatus can read it without an instance.
   */
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

  public Audio583575_PlaylistManager()
  {
    super("Audio583575_PlaylistManager");
  }

  /**
   * Max age 0 turns the staleness check in loadPlaylist off; an intent lacking this extra would
   * get a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent("com.dorvezo.iza.Audio583575.PlaylistManager.action.LOAD", null, context, Audio583575_PlaylistManager.class);
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or IO error. Cancel leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localPlaylist;
    try
    {
      // Taken before the read, so the age is measured from when loading started.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.isCancelled())
        return localPlaylist;
      if (this.loader.hasFailed())
      {
        setStatus(ExpandStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // A positive max age rejects files older than that age or dated in the future
      long age = now - this.loader.timestamp;
      // With maxAge of one day (86400000) and a file stamped two days ago, age is 172800000,
      // larger than maxAge, so the status becomes STALE and null is returned.
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(ExpandStatus.STALE);
        return localPlaylist;
      }
      localPlaylist = this.loader.toPlaylist(this);
      setStatus(ExpandStatus.FRESH);
      // AudioService hears of the playlist here, before onHandleIntent checks for cancellation.
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(ExpandStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(ExpandStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }

  /**
   * Reads the persisted status name; an absent key gives UNKNOWN, and a stored string that is not
   * a constant name makes Enum.valueOf throw IllegalArgumentException.
   */
  static ExpandStatus getStatus(ContextWrapper contextWrapper)
  {
    ExpandStatus status = ExpandStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.dorvezo.iza.Audio583575.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      if (localSharedPreferences.contains("STATUS"))
      {
        String statusName = localSharedPreferences.getString("STATUS", ExpandStatus.UNKNOWN.name());
        status = ExpandStatus.valueOf(statusName);
      }
    }
    return status;
  }

  /**
   * The same prefix starts every action and broadcast name this class uses.
   */
  public static String getActionPrefix()
  {
    return "com.dorvezo.iza.Audio583575.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast without
   * touching storage; an IOException from save falls through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(ExpandStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }
    setStatus(ExpandStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(ExpandStatus.SAVED);
      sendSavedBroadcast(filename);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(ExpandStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * The status name is included so receivers can tell which step failed; the filename and playlist
   * id extras are added only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit writes the preferences synchronously, so once this returns, getStatus called from any
   * thread sees the new value.
   */
  private void setStatus(ExpandStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, ExpandStatus status)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dorvezo.iza.Audio583575.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, status.name());
        localEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == ExpandStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    ExpandStatus expandStatus = getStatus(contextWrapper);
    // An EXPANDING status also counts as loading.
    return (expandStatus == ExpandStatus.LOADING) || (expandStatus == ExpandStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    ExpandStatus expandStatus = getStatus(contextWrapper);
    // An EXPANDING status also counts as saving, since EXPAND may end with a save.
    return (expandStatus == ExpandStatus.SAVING) || (expandStatus == ExpandStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every send method uses it, and Android runs onCreate before any intent
    // reaches onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop unfinished work, but let a running save complete
    if ((this.status != ExpandStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // The expander is cancelled whatever the status is.
    if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before validation so isLoading reports true for the whole read.
      setStatus(ExpandStatus.LOADING);
      String filename = intent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      // Without the extra, files more than a day old are rejected as stale.
      long maxAge = intent.getLongExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(ExpandStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(filename, maxAge);
      // Any of the three cancel signals wins over a loaded playlist, so a cancelled load never
      // replaces currentPlaylist and reports CANCELLED_LOADING instead; because cancelled stays
      // true, every later LOAD in this instance also ends here.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(ExpandStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or ERROR_LOADING, so
      // receivers learn why nothing loaded.
      Intent localIntent = new Intent();
      localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(ExpandStatus.EXPANDING);
      // Snapshot so the rest of the expansion works on one playlist even if currentPlaylist is
      // replaced meanwhile.
      Playlist inputPlaylist = currentPlaylist;
      if (inputPlaylist == null)
      {
        setStatus(ExpandStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String playlistId = inputPlaylist.id;
      int filesResId = intent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFilename = intent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      // Saving needs the flag set and a filename that is not empty; a null filename passes this
      // test and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist;
      // Checked before reading resources so a cancel that arrived during an earlier intent skips
      // the expansion work.
      if (this.cancelled)
      {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, inputPlaylist.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The expander gets the input playlist's id and name, then its description, category,
          // author and image URL, and its tracks come from the four resource arrays.
          this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
          if (this.expander != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander localPlaylistExpander = this.expander;
            localPlaylistExpander.description = inputPlaylist.description;
            localPlaylistExpander.category = inputPlaylist.category;
            localPlaylistExpander.author = inputPlaylist.author;
            localPlaylistExpander.imageUrl = inputPlaylist.imageUrl;
            expandedPlaylist = localPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      // A cancel that arrived while tracks were being added overrides any built playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Order matters: the status becomes EXPANDED, AudioService is told, currentPlaylist is
        // replaced and the broadcast goes out before any save, which then moves the status to
        // SAVING and on to SAVED or ERROR_SAVING.
        setStatus(ExpandStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, saveFilename);
      }
      else
      {
        setStatus(ExpandStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
      return;
    }
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
      // savePlaylist reports ERROR_SAVING.
      setStatus(ExpandStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
      return;
    }
    "com.dorvezo.iza.Audio583575.PlaylistManager.action.CANCEL".equals(action);
  }

  /**
   * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
   * while the worker is still busy. The intent is still passed to super and queued, and when it
   * reaches onHandleIntent nothing further happens.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.dorvezo.iza.Audio583575.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stops the service, which leads to onDestroy, where unfinished loads and expansions are
      // also cancelled.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
