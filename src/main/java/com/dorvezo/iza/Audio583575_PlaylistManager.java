package com.dorvezo.iza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Each status change is written to
 * shared preferences so other components can read it through the static helpers.
 */
public class Audio583575_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service run. It is replaced only by a successful load or
   * expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

  public Audio583575_PlaylistManager()
  {
    super("Audio583575_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dorvezo.iza.Audio583575.PlaylistManager.action.LOAD", null, paramContext, Audio583575_PlaylistManager.class);
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check. An intent without this extra gets one day
    // (86400000 ms) in onHandleIntent.
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or IO error. Cancel leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localPlaylist;
    try
    {
      // Taken before the read, so the age is measured from when loading started.
      long l1 = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if (this.loader.isCancelled())
        return localPlaylist;
      if (this.loader.hasFailed())
      {
        setStatus(ExpandStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // A positive max age rejects files older than that age or dated in the future
      long l2 = l1 - this.loader.timestamp;
      // Example: with a max age of 86400000, a file 90000000 ms old is STALE and null is returned.
      if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
      {
        setStatus(ExpandStatus.STALE);
        return localPlaylist;
      }
      localPlaylist = this.loader.toPlaylist(this);
      setStatus(ExpandStatus.FRESH);
      // AudioService is notified here; currentPlaylist is set later, by the caller.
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
   * Returns UNKNOWN when the preferences or the key are absent. A stored name outside the enum
   * makes valueOf throw IllegalArgumentException.
   */
  static ExpandStatus getStatus(ContextWrapper paramContextWrapper)
  {
    ExpandStatus localPlaylistStatus = ExpandStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dorvezo.iza.Audio583575.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      if (bool)
      {
        String str = localSharedPreferences.getString("STATUS", ExpandStatus.UNKNOWN.name());
        localPlaylistStatus = ExpandStatus.valueOf(str);
      }
    }
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.dorvezo.iza.Audio583575.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty file name writes nothing and reports ERROR_SAVING.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      ExpandStatus localPlaylistStatus1 = ExpandStatus.ERROR_SAVING;
      setStatus(localPlaylistStatus1);
      sendErrorBroadcast(paramString, null);
      return;
    }
    ExpandStatus localPlaylistStatus2 = ExpandStatus.SAVING;
    setStatus(localPlaylistStatus2);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      ExpandStatus localPlaylistStatus3 = ExpandStatus.SAVED;
      setStatus(localPlaylistStatus3);
      sendSavedBroadcast(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    // Reached only after an IOException from save.
    setStatus(ExpandStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }

  /**
   * The STATUS extra is the current status, so callers must call setStatus first. Null file name
   * or id extras are left out.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    String str = this.status.name();
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS", str);
    if (paramString1 != null)
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void setStatus(ExpandStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, ExpandStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dorvezo.iza.Audio583575.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        String str = paramPlaylistStatus.name();
        localEditor.putString(paramString, str);
        localEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    ExpandStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
    ExpandStatus localPlaylistStatus2 = ExpandStatus.EXPANDING;
    if (localPlaylistStatus1 == localPlaylistStatus2)
      bool = true;
    return bool;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    ExpandStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
    // EXPANDING also counts as loading.
    return (localPlaylistStatus1 == ExpandStatus.LOADING) || (localPlaylistStatus1 == ExpandStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    ExpandStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
    return (localPlaylistStatus1 == ExpandStatus.SAVING) || (localPlaylistStatus1 == ExpandStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Must be set before any intent is handled; every broadcast goes through it.
    this.broadcastManager = localBroadcastManager;
  }

  @Override
  public void onDestroy()
  {
    // Stop unfinished work, but let a running save complete
    if ((this.status != ExpandStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // The system may redeliver a null intent; it is ignored.
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(ExpandStatus.LOADING);
      String str3 = paramIntent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str3 == null) || ("".equals(str3)))
      {
        setStatus(ExpandStatus.ERROR_LOADING);
        sendErrorBroadcast(str3, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str3, l);
      // Checked after the load returns, so a cancelled load never replaces currentPlaylist even if
      // a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(ExpandStatus.CANCELLED_LOADING);
        sendErrorBroadcast(str3, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", str3);
        localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      Intent localIntent = new Intent();
      localIntent.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", str3);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(ExpandStatus.EXPANDING);
      // Uses the playlist current when expansion starts; its id is kept for error broadcasts.
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(ExpandStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String str8 = localPlaylist1.id;
      // All four resource ids must be supplied, because getStringArray throws
      // Resources.NotFoundException for the default 0.
      int i1 = paramIntent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID", 0);
      int i2 = paramIntent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID", 0);
      int i3 = paramIntent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i4 = paramIntent.getIntExtra("com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str9 = paramIntent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
      boolean bool2 = (!"".equals(str9)) && (paramIntent.getBooleanExtra("com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist localPlaylist2;
      if (this.cancelled)
      {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, localPlaylist1.id);
        localPlaylist2 = null;
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i1);
            String[] arrayOfString2 = localResources.getStringArray(i2);
            String[] arrayOfString3 = localResources.getStringArray(i3);
            String[] arrayOfString4 = localResources.getStringArray(i4);
            Playlist.PlaylistExpander localPlaylistExpander = this.expander;
            localPlaylistExpander.description = localPlaylist1.description;
            localPlaylistExpander.category = localPlaylist1.category;
            localPlaylistExpander.author = localPlaylist1.author;
            localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
            localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
      }
      // Checked even after a playlist is built, so a cancelled expand never replaces
      // currentPlaylist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, str8);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(ExpandStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist2;
        localIntent2.putExtra("com.dorvezo.iza.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent2);
        // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (bool2)
          savePlaylist(localPlaylist2, str9);
      }
      else
      {
        setStatus(ExpandStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, str8);
      }
      return;
    }
    if ("com.dorvezo.iza.Audio583575.PlaylistManager.action.SAVE".equals(str1))
    {
      ExpandStatus localPlaylistStatus1 = ExpandStatus.SAVING;
      setStatus(localPlaylistStatus1);
      Playlist localPlaylist3 = currentPlaylist;
      String str16 = paramIntent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME");
      // With no current playlist, this reports ERROR_SAVING.
      savePlaylist(localPlaylist3, str16);
      return;
    }
    "com.dorvezo.iza.Audio583575.PlaylistManager.action.CANCEL".equals(str1);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits in
    // the queue. This lets CANCEL stop work already in progress.
    if ((paramIntent != null) && ("com.dorvezo.iza.Audio583575.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
