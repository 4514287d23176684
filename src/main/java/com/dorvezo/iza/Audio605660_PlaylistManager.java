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

public class Audio605660_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dorvezo.iza.Audio605660.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String SHARED_PREFERENCES_NAME = "com.dorvezo.iza.Audio605660.PlaylistManager";
	// Broadcast intent names
	private static final String PACKAGE_NAME = "com.dorvezo.iza";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras:
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// name of persisted status in shared preferences
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * use this method to create intent to load a playlist from the specified
	 * filename
	 * 
	 * @param context
	 * @param filenameString
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filenameString) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio605660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameString);
		// loading a previously prepared/saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives any one service instance and can be read through
	 * getCurrentPlaylist without one.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Once set, this stays true for the rest of this service instance, and every later load or
	 * expand it handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio605660_PlaylistManager() {
		super("Audio605660_PlaylistManager");
	}

	/**
	 * Loads a previously saved Playlist
	 * 
	 * @param filename A string - the filename where the playlist was previously saved 
	 * @param maxAgeMs - the maximum age in milliseconds of a previously
	 *            saved list before it should be discarded (0 or less if all
	 *            ages are acceptable).
	 * @return - the Playlist which was loaded from file or null if unable to load from the specified filename.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMs) {

		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time the load takes does not count
				// toward the file's age.
				long nowMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// rely on playlistLoader.isCancelled() and
				// playlistLoader.hasFailed() for the outcome of the load
				// If the load has failed or cancelled
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						updateStatus(ExpandStatus.ERROR_LOADING);
					playlist = null;
				} else {
					// If only loading recent files but the previously
					// loaded file is out of date
					long ageMs = nowMs - playlistLoader.timestamp;
					// A modification time in the future also counts as stale. With the one-day
					// default of 86400000 ms, a file 90000000 ms old is stale; with maxAgeMs of 0
					// any age is accepted.
					if (maxAgeMs > 0 && ((ageMs < 0)
							|| (ageMs > maxAgeMs))) {
						updateStatus(ExpandStatus.STALE);
						return null;
					} else {
						// Read in the recently loaded file and generate
						// a new Playlist
						playlist = playlistLoader.toPlaylist(this);
						updateStatus(ExpandStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
				
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(ExpandStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(ExpandStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * reads the status from persisted shared preferences
	 * @param context
	 * @return
	 */
	static ExpandStatus readStatus(ContextWrapper context) {
		ExpandStatus currentStatus = ExpandStatus.UNKNOWN;
		SharedPreferences sharedPref = context
		.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			
			if (sharedPref.contains(PREFERENCES_STATUS_KEY)) {
				String statusString = sharedPref.getString(PREFERENCES_STATUS_KEY, ExpandStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not an
				// ExpandStatus name.
				currentStatus = ExpandStatus.valueOf(statusString);
			}
		}
		return currentStatus;
	}
	
	/**
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio605660_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to the specified file
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		// Null or empty input is reported as a save error instead of attempting the write.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(ExpandStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				// TODO: Raise an exception that PlaylistLoader couldn't be
				// created
			} else {
				try {
					playlistLoader.save(this, filename);
					updateStatus(ExpandStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(ExpandStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * 
	 * @param status
	 */
	private void updateStatus(ExpandStatus status) {
		// The status is kept in SharedPreferences as well as in the field, so readStatus,
		// isLoading, isExpanding and isSaving can answer from any context without this service.
		this.status = status;
		// status is a persistent value stored in SharedPreferences
		persistStatus(PREFERENCES_STATUS_KEY, status);
	}

	/**
	 * 
	 * @param name to save in shared preferences
	 * @param status value to save in shared preferences
	 */
	private void persistStatus(String name, ExpandStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio605660_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio605660_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell failures apart by this status extra, so updateStatus must run before each
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * 
	 * @return an instance of a recently loaded or expanded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @return whether the playlist is currently in the process of expanding  
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == ExpandStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @return whether the playlist is currently in the process of loading or expanding
	 */
	
	static boolean isLoading(ContextWrapper context) {
		ExpandStatus statusNow = readStatus(context);
		return ( statusNow==ExpandStatus.LOADING || statusNow==ExpandStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @return whether the playlist is in the process or being saved or expanded 
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expand may save its result afterwards.
		ExpandStatus statusNow = readStatus(context);
		return (statusNow==ExpandStatus.SAVING || statusNow==ExpandStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// a save in progress is not interrupted
		if (status != ExpandStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	
					// Request playlist loader to cancel loading
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// if expander is waiting or running:
			if (expander.isPending() || expander.isRunning()) {
	
				// Request playlist expander to cancel
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(ExpandStatus.LOADING);
				final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, only files modified within the last 24 hours (86400000 ms) are
				// accepted.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filenameString == null || "".equals(filenameString)) {
					updateStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filenameString, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filenameString,
							maxAgeMilliseconds);

					// Report the result only if neither the service, the loader
					// nor the expander has been cancelled
					if (!cancelled && !((playlistLoader != null && playlistLoader.isCancelled() ) 
							            || (expander != null && expander.isCancelled()))) {
						
						if (loadedPlaylist == null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME,
									filenameString);
							broadcaster.sendBroadcast(localIntent);
						} else {
							if (loadedPlaylist != null) {
				
								Intent localIntent = new Intent();
								localIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist get the new one.
								currentPlaylist = loadedPlaylist;
								localIntent.putExtra(EXTRA_FILENAME,
										filenameString);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id );
								broadcaster.sendBroadcast(localIntent); 
							}
						}
					} else {
						// The loading process has been cancelled
						updateStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filenameString, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//
				// EXPAND INTENT
				//
				updateStatus(ExpandStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Snapshot of the static playlist, so a change made during expansion does not
				// affect this run.
				Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist != null) {

					String inputPlaylistId = inputPlaylist.id;

					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so an expand intent must carry all four
					// ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filenameString) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						updateStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] kvFiles = res.getStringArray(filesResId);
								String[] kvTitles = res.getStringArray(titlesResId);
								String[] kvDescriptions = res
										.getStringArray(descriptionsResId);
								String[] kvTrackTypes = res.getStringArray(trackTypesResId);
								// retain existing playlist title
								expander.title = inputPlaylist.title;
								// retain existing description (if available)
								expander.description = inputPlaylist.description;
								// retain existing track types (if available)
								expander.trackTypes = inputPlaylist.trackTypes;
								// retain existing image url (if available)
								expander.imageUrl = inputPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(
										kvFiles, kvTitles, kvDescriptions, kvTrackTypes).build();
							}
						}
					}

					// The expansion has been cancelled
					if (expander != null && expander.isCancelled()) {
						updateStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					// Expansion task has been completed successfully
					} else if (expandedPlaylist != null) {
						updateStatus(ExpandStatus.EXPANDED);

						// notify AudioService of the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Complete: The Playlist is expanded now
							Intent localIntent = new Intent();
							localIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the new playlist replaces the static one before
							// receivers are told.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameString);
						}
					} else {
						// Expansion has failed
						updateStatus(ExpandStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					// there is no current playlist to expand
					updateStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//
				// PLAYLIST_MANAGER INTENT - SAVE
				//
				updateStatus(ExpandStatus.SAVING);

				// save the current playlist to storage
				Playlist playlistToSave = getCurrentPlaylist();
				final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filenameString);
	
			} else if (ACTION_CANCEL.equals(action)) {
				//
				// PLAYLIST_MANAGER INTENT - CANCEL
				//
			 // does nothing since onStartCommand is also called when a command intent arrives
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action)) {
				//
				// PLAYLIST_MANAGER INTENT - CANCEL
				//
				cancelled = true;
				// The loader is stopped by setting its state directly; the expander has its own
				// cancel method.
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// stop the service
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, so it later reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
