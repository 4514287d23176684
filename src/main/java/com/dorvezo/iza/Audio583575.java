/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService through start intents while following its state
 * through local broadcasts received by AudioServiceReceiver. The track list is either built at
 * once from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio583575_PlaylistManager, whose results come back to PlaylistManagerReceiver. A bound
 * AudioCacheService and a background CacheStatusTask match each track's cache state to the files
 * on disk and to the player. A context menu per track offers track info dialogs fed by async fetch
 * tasks, sharing, and setting the track as ringtone, notification or alarm sound after permission
 * steps. Binding and receiver registration happen in onStart and are undone in onStop, and the
 * playlist field is shared by the receivers, the service connection and the task.
 */
package com.dorvezo.iza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio583575 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean isFirstStart = true;
	// One static helper is shared by every instance of this activity; isParentReachable asks it
	// with the key "material".
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	// Reacts to player broadcasts by updating the seek bar, the time labels, the title and the
	// play/pause buttons; it is registered in onStart and unregistered in onStop, so it only runs
	// while the activity is started.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds this activity's playlist, so
			// playback of another list never changes these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.dorvezo.iza.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dorvezo.iza.extra.STATE");
				intent.getIntExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or does not name a State, so the
				// service must always send a State name here.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// A new track is loading: the title is taken from the service, the pause
					// button is shown, and the seek bar and current time restart at zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Only the Paused state starts the blinker; every other state goes through
					// stopBlinking or updateControls, which leaves the time label visible.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					}
					// onStop sets seekBar to null, so a Stopped broadcast may arrive with no
					// cached bar and it is looked up again before being reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows something other than the
						// no-track string; when it already reads no_track, that text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					default:
						break;
				}

				// Any state change redraws every row, so the row that marks the playing track
				// follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The bar and the time label move together; when seekBar is null, as after onStop, the
			// update is skipped.
			if ("com.dorvezo.iza.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvezo.iza.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

				return;
			}

			if ("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String info = intent.getStringExtra("com.dorvezo.iza.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to the no-track string. A real text is still
				// blanked when the service is stopped and the title shows something else, so a
				// stopped player ends with an empty title rather than the old track name.
				if (info == null || info.length() == 0) {
					info = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped  &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						info = "";
					}
				}

				setTrackTitle(info);
				return;
			}

			// Nothing is done for a track change here; the new title and state arrive through
			// NOW_PLAYING_TEXT_CHANGED and STATE_CHANGED.
			if ("com.dorvezo.iza.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// A null error message leaves the current title as it is.
			if ("com.dorvezo.iza.broadcast.ERROR".equals(action)) {
				String info = intent.getStringExtra("com.dorvezo.iza.extra.ERROR_MESSAGE");
				if (info != null) {
					setTrackTitle(info);
				}
			}
		}
	}

	// True while the track info dialog should be on screen; the dialog's OK and cancel handlers
	// clear it, and it is saved and restored across recreation.
	boolean showingTrackInfo;
	private View trackInfoView;
	// Scroll offset of the info dialog's description, saved from the live scroll view in
	// onSaveInstanceState and applied again in onPrepareDialog.
	int trackInfoScrollY;
	// These texts are the content of the info dialog; showTrackInfo and TrackInfoCallback fill
	// them, onPrepareDialog reads them, and a null or empty value hides that row.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The item whose info is being fetched; non-null means a fetch is pending, and onCreate uses a
	// restored value to request the playlist with no maximum age.
	AudioItem trackInfoItem;

	// Together with bindingInProgress this keeps onStart from binding a second time while a
	// connection is open or pending; onStop clears both.
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioServiceReceiver audioServiceReceiver;
	// These five switches start true and no code in this class changes them; they decide which
	// context menu entries and the share action appear.
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// Runs only while the cache service is bound; onStop cancels it before unbinding, since the
	// task reads cacheService from the activity.
	private CacheStatusTask cacheTask;

	// Written from fetch callbacks and read by isNewFailedUrl; a live stream whose URL equals it
	// is not fetched again and gets the plain info dialog at once.
	volatile String lastFailedUrl;
	// The fetch that is running, if any; the progress dialog's cancel handler and onDestroy cancel
	// it.
	InfoTask infoTask;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.dorvezo.iza.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvezo.iza.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Local broadcasts only reach receivers in this app process, which is how the player, cache
	// and playlist manager report back here.
	private LocalBroadcastManager broadcastManager;

	// The fallbacks to the playlist, the service and OFF are reached only when loadSavedRepeatMode
	// returns null, which happens only when getPrefs gives null; otherwise the stored value wins,
	// or OFF when none has been stored.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Same order as getRepeatMode: the stored PLAYLIST_MODE value, or SEQUENTIAL when none is
	// stored, and the other fallbacks only when the preferences are null.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sp = getPrefs();
		// valueOf throws for a stored string that is not a RepeatMode name; setRepeatMode writes
		// name(), which always matches.
		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sp = getPrefs();
		return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	// A named preferences file for the modes, separate from the activity's own getPreferences file
	// that holds the list position.
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvezo.iza.AudioActivity", MODE_PRIVATE);
	}

	// A one-time request to play the first track once both the service and the playlist are ready;
	// onServiceConnected and refreshList consume and clear it.
	private boolean playFirstTrack;

	private SeekBar seekBar;
	// Created with the activity, so its posts run on the main thread after the current callback
	// returns; the dialog code uses this to show or remove dialogs outside of showDialog and task
	// callbacks.
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// One Toast is kept and its text replaced, so quick mode toggles update a single toast instead
	// of queueing several.
	private Toast toast = null;
	// Phase of the blinker: the runnable applies it to the time label and then flips it.
	private boolean blinkVisible = false;
	// True when the track list comes from Audio583575_PlaylistManager; it decides whether the
	// playlist is saved in onStop, refreshed in onRestart and whether the refresh menu item is
	// shown.
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	// Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none; it is used
	// once by onServiceConnected or refreshList and then reset to -1.
	private int autoPlayTrack = -1;
	// Replaced by applyThemeColors from the toolbar theme when that theme attribute resolves; the
	// shuffle and repeat indicators use these two colors.
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	// Set only from onToolbarSwatchReady and used as the music controls' background.
	private int musicControlsColor;
	// -1 until onCreate looks up the app label resource used in share text.
	int appLabelRes = -1;

	// Re-read from PodcastPreferences in each onStart.
	private PlayerType playerType = PlayerType.STREAM;

	// Toggles the current time label so that it blinks while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Nothing blinks until setCurrentTime has found the time label.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each run toggles the phase, so consecutive runs alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Inflates and wires the controls, restores saved state, then picks how the playlist is
	// obtained: from the manager when it is already loading or when the list is expandable, or
	// built at once from four resource arrays.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio583575_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout rather than taking the
		// stub's id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// This activity is the click listener for every control button, and onClick tells them
		// apart by view id; play and pause are cached because they are shown and hidden often.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is assumed present in audio_main; the layout manager is kept for
		// saveListPosition and restoreListPosition.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppUtils.getLabelRes(this);
		}

		// Set when a track info fetch was pending at save time; the playlist is then requested
		// with a maximum age of 0 rather than one day.
		boolean infoWasPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				infoWasPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is pushed to the view before any playlist or service exists, so the
			// screen shows the last text at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// A refresh spinner requested before the menu existed; onCreateOptionsMenu starts it
			// once the refresh item is there.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// When the manager reports a load in progress, no second load is started; its result is
		// handled by PlaylistManagerReceiver. Expandability is only recomputed on a fresh start,
		// since after recreation the saved flags stand.
		if (Audio583575_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio583575_track_types, R.array.Audio583575_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio583575_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// An expandable list is requested from the manager, whose PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast continues the work; otherwise the list is built here
			// and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio583575_track_types, R.array.Audio583575_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || infoWasPending ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio583575/playlist_1";
				Playlist.PlaylistExpander tracksExpander = expander.withTracks(this, R.array.Audio583575_track_files,
						R.array.Audio583575_track_titles,
						R.array.Audio583575_track_descriptions,
						R.array.Audio583575_track_types);
				// The saved shuffle and repeat modes are applied to the freshly built list.
				tracksExpander.expandType = Playlist.ExpandType.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The activity class name is this class's name, as expandPlaylist gives, so both ways of
				// building the list produce the same fields.
				tracksExpander.activityClassName = Audio583575.this.getClass().getName();
				playlist = tracksExpander.build();

				refreshList();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take its primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Binds the player and cache services and registers the three local receivers; each receiver
	// is created only when its field is null, and onStop sets the fields back to null, so every
	// start registers them once.
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// A connection already open or pending is not bound again; onServiceConnected sets
		// serviceBound and updates the controls.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.dorvezo.iza.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, and onStop unbinds it without
		// one, so each onStart must be matched by exactly one onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvezo.iza.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvezo.iza.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvezo.iza.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvezo.iza.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvezo.iza.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvezo.iza.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the player connection arrives this shows the no-track state, since audioService is
		// still unset on a first start.
		updateControls();
	}

	// On return from the stopped state an expandable list is refreshed from the manager's status:
	// EXPANDED expands it again and SAVED reloads it with a one-day maximum age; any other status
	// does nothing.
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			ExpandStatus status = Audio583575_PlaylistManager.getStatus(this);
			if (status == ExpandStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == ExpandStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// Saves an expandable list unless the manager is already saving, then releases everything
	// onStart acquired. trackTitleView and seekBar are cleared so they are looked up again, and
	// with seekBar null a pending progressUpdater run returns without rescheduling.
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio583575_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// cancel(true) may interrupt the worker thread, and the task's loops also stop at the next
		// isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		unbindService(cacheConnection);

		// Unbinding is only done when a binding is open or pending, since unbinding a connection
		// that was never bound throws.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
	// onPrepareDialog and onSaveInstanceState, and both ways of closing it clear showingTrackInfo
	// so it is not shown again after recreation.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog while a fetch runs stops it and clears
						// the pending item; removeDialog makes the next showDialog build a new
						// dialog, which starts a new fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	// For the info dialog, fills the title and five rows from the cached texts, hiding a row's
	// heading, line and text when its value is null or empty. For the progress dialog, starts the
	// fetch that matches the pending item's type.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The stored offset is applied from a posted runnable, so it runs after
						// this method returns and the new description has been set.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams get a Shoutcast fetch unless their URL is the last one that failed, in
			// which case the plain info is shown at once; other items are read from an asset file
			// descriptor or fetched by URI, and each started task is kept in infoTask for
			// cancelling.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewFailedUrl(item.uri)) {
						trackInfoItem = item;
						ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new ShoutcastInfoCallback(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						infoTask = assetTask;

						try {
							String url = item.uri;
							// A non-empty playlist folder is prefixed, for example folder "audio"
							// and URL "a.mp3" give "audio/a.mp3". A dialog restored before the
							// playlist has loaded again uses the folder every built list has.
							String manifestFolder = playlist != null ? playlist.folder
									: Playlist.PlaylistExpander.FOLDER;
							// An empty or null folder leaves the URL as it is.
							if (manifestFolder != null && !"".equals(manifestFolder)) {
								url = manifestFolder + "/" + url;
							}

							// openFd throws an IOException when the asset cannot be opened, for
							// example when it does not exist; the catch then shows the plain info
							// instead.
							AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							// Clearing the pending state keeps the failed fetch from being
							// restored after recreation.
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetInfoErrorRunnable(this, item));
							}
						}
					} else {
						StreamInfoFetchTask streamTask = new StreamInfoFetchTask(infoCallback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed from a posted runnable,
				// after showDialog has returned, and a long toast says track info is unavailable.
				if (handler != null) {
					handler.post(new ClearTrackInfoRunnable(this));
				}
			}
		}
	}

	// Cancels a running info fetch and drops the pending item and the service reference before the
	// activity goes away.
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Connects the activity to the player service and hands over the playlist. A service with no
	// tracks gets this activity's list; a service already holding the same list gives its own
	// instance to the activity and adapter, so index and state changes made by the service show
	// here. A pending autoplay request is served afterwards.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder localBinder = (LocalBinder)binder;
			// The service comes from the binder's serviceRef and may be null, which every later
			// use below checks.
			audioService = (AudioService)localBinder.serviceRef.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.State state = audioService.getState();

				// Reconnecting to a paused player restarts the blinking time label.
				if (state == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					// Autoplay is turned off, so handing over the list never starts playback by
					// itself.
					audioService.setAutoplay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack takes precedence over playFirstTrack, and both are cleared so a
				// later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// The indicators are drawn from the saved modes even when no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private AudioService audioService;
	// When the cache service connects, it is pointed at "audio_cache.dat" and then given
	// "Audio583575_cache.dat" to merge, before CacheStatusTask starts checking every track against
	// it on a background thread.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder localBinder = (LocalBinder)binder;
			cacheService = (AudioCacheService)localBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCachedFile("Audio583575_cache.dat");
			cacheTask = new CacheStatusTask();
			cacheTask.activity = Audio583575.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			currentCacheBinding = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio583575_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	// Whether the refresh menu item is kept; true for expandable playlists and saved across
	// recreation.
	private boolean needRefreshAction;
	private boolean progressPending;
	// The last text passed to setTrackTitle, whether or not a view showed it; it is saved across
	// recreation and compared with no_track to decide when to blank the title.
	private String statusText;

	// The sound type and track waiting for a permission answer; they carry the request across the
	// rationale dialog, the system permission dialog and the write settings screen, and are reset
	// to PERMISSION_REQUEST_NONE and -1 when the chain ends.
	private int pendingPermissionType = PERMISSION_REQUEST_NONE;
	private int pendingPermissionTrack = -1;

	// Shows the share action as an icon when enabled and keeps the refresh item only when
	// needRefreshAction is set; a spinner requested earlier through progressPending starts now
	// that the item exists.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Each entry's group id names the action and its item id carries the track position, which
	// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	// sound and 4 share. An invalid position leaves the menu empty.
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices where hasTelephony is true.
			if (ringtoneEnabled && hasTelephony())  {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Play hands the activity's list to the service and starts it at the list's current index, or
	// 0 when there is no list. Previous and next go to the service when it holds this list;
	// otherwise only the local index moves and the rows are redrawn, without starting playback.
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each step with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Dispatches on the group id set when the menu was built, using the item id as track index; an
	// item id of -1 or an unknown group goes to the superclass, and every handled group returns
	// true.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			case 1: {
				// Setting a sound is a two-step chain: on API 23 and later the write settings
				// permission comes first, then the storage permission, and only then setAsSound
				// runs.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageThenApply(PERMISSION_REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThenApply(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenApply(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenApply(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenApply(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenApply(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					}
				}
				break;
			}
			case 4: {
				// Shares buildNowPlayingText for the item as plain text; a missing item or
				// playlist shows an error toast and nothing is sent.
				Intent shareIntent = null;
				if (shareEnabled) {
					String content = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							content = buildNowPlayingText(audioItem);
							if (content.length() == 0) {
								String stationName = AppUtils.getName(this, appLabelRes);
								content = getString(R.string.listening_to, stationName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Download with autoplay: a PendingIntent that starts the player's PLAY action for
			// this track, with the playlist id, the manager prefix, the title and a nested
			// PendingIntent for loading the saved playlist, is handed to the cache service's
			// download, or to a DOWNLOAD start command when the cache service is not bound.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The two PendingIntents get separate request codes from
						// RequestCodeGenerator, so the system does not treat them as one.
						int requestCode = RequestCodeGenerator.next();

						String title = audioItem.title;

						Intent autoplayIntent = new Intent("com.dorvezo.iza.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", trackIndex);
						autoplayIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							autoplayIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_ID", playlist.id);
						}

						autoplayIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_MANAGER_PREFIX", Audio583575_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.dorvezo.iza.extra.TITLE", title);
						}
						Intent loadIntent = Audio583575_PlaylistManager.createLoadIntent(this, "Audio583575_playlist.json");
						autoplayIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent autoplay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

						if (autoplay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoplay);
						} else {
							Intent intent = new Intent("com.dorvezo.iza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", true);
							intent.putExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT", autoplay);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Plain download with no autoplay, through the bound cache service or a DOWNLOAD start
			// command when it is not bound.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadDefault(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dorvezo.iza.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service; without it the item is left as
			// it is.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this list and the chosen track is its
			// current one.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Restart: the current track of this list seeks to 0, and the cached size of the track
			// is reset to 0 when the cache service is bound; the rows are redrawn only when one of
			// these happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean shouldUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						shouldUpdate = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(trackIndex), 0);
						shouldUpdate = true;
					}

					if (shouldUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the track's cached file through the bound cache service, or with a DELETE
			// start command when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dorvezo.iza.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// Below API 23 the permission is granted at install time, so the answer is true.
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	// Records the request, then applies it at once when storage writing is granted. Otherwise it
	// asks the system, after a rationale dialog when one is due, passing the sound type as the
	// request code so onRequestPermissionsResult knows which sound to set.
	private void requestStorageThenApply(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The type read here is the one stored when the dialog was shown.
								ActivityCompat.requestPermissions(Audio583575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = PERMISSION_REQUEST_NONE;
								pendingPermissionTrack = -1;
								break;
							}
							default: {
								pendingPermissionType = PERMISSION_REQUEST_NONE;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = PERMISSION_REQUEST_NONE;
						pendingPermissionTrack = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio583575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type that matches no case sets nothing, but the pending request is still cleared.
			switch (type) {
				case PERMISSION_REQUEST_ALARM_SOUND: {
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_RINGTONE: {
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			}

			pendingPermissionType = PERMISSION_REQUEST_NONE;
			pendingPermissionTrack = -1;
		}
	}

	// Explains the write settings permission and, on OK, opens the system screen for this package;
	// onActivityResult checks the permission again and continues with the storage step. Cancel,
	// back or any other button drops the pending request.
	private void requestWriteSettingsThenApply(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:com.dorvezo.iza"));
						startActivityForResult(intent, PENDING_REQUEST_CODE);	// continues in onActivityResult

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = PERMISSION_REQUEST_NONE;
						pendingPermissionTrack = -1;
						break;
					}
					default: {
						pendingPermissionType = PERMISSION_REQUEST_NONE;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = PERMISSION_REQUEST_NONE;
				pendingPermissionTrack = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	// Both buttons share one listener, which tells them apart by the which argument.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// progressUpdater moves the seek bar once per second while the service plays.
	private static final int UPDATE_INTERVAL_MILLISECS = 1000;

	// A grant applies the stored sound to the stored track; a denial or an empty result, as when
	// the request is interrupted, sets nothing. Every outcome clears the pending request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionType = PERMISSION_REQUEST_NONE;
		pendingPermissionTrack = -1;
	}

	// Only the write settings screen's result is handled here; when the permission is now granted
	// and a complete request is pending, the storage step follows.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PENDING_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != PERMISSION_REQUEST_NONE && pendingPermissionTrack != -1) {
					requestStorageThenApply(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = PERMISSION_REQUEST_NONE;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Checks the radio item that matches the current shuffle and repeat modes each time the menu
	// is shown; any mode other than ONE_TRACK or ALL_TRACKS checks the repeat-off item.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;

				MenuItem menuItem;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				menuItem = shuffleModeSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				MenuItem menuItem;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				menuItem = repeatModeSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// SEQUENTIAL resets the icon and tints it with secondaryColor; SHUFFLE keeps the current icon
	// and tints it with primaryColor.
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
	// icon. In the ALL_TRACKS case the SRC_IN filter with primaryColor set afterwards is the one
	// that stays.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));

					color = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Repeat items need a playlist and are otherwise left to the superclass; shuffle items apply
	// the mode but still report unhandled, so the superclass also receives them.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding so refreshList can scroll back to it
				// when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				String content = "";
				// With no prepared player the text is built from the local current track.
				// Otherwise the service's now-playing text is used with a public URI appended
				// after a space; for a title "Song" and a public URI, the result is the
				// listening_to text for "Song", a space, then the URI.
				if (audioService == null || !audioService.isPrepared()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						content = buildNowPlayingText(audioItem);
					}
				} else {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasPublicUri()) {
						if (content.length() > 0) {
							content += " ";
						}
						content += audioItem.uri;
					}
				}

				// When nothing could be built, the app name is shared in the listening_to text.
				if (content.length() == 0) {
					String stationName = AppUtils.getName(this, appLabelRes);
					content = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(shareIntent);

				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	// command starts, so the manager finds it when it runs.
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvezo.iza.Audio583575.PlaylistManager.action.SAVE", null, this, Audio583575_PlaylistManager.class);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583575_playlist.json");
		Audio583575_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is passed as the
	// maximum age in milliseconds, 0 or one day here.
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dorvezo.iza.Audio583575.PlaylistManager.action.LOAD", null, this, Audio583575_PlaylistManager.class);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583575_playlist.json");
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void stopBlinking() {
		if (blinker != null) {
			// The blinker stops only once the time label has been found, and the label is left
			// visible.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Exactly one of play and pause is visible: pause only when play is requested and the service
	// holds this list.
	private void updatePlayPauseButtons(boolean play) {
		boolean viewPauseButton = false;
		if (play && isPlayingThisPlaylist()) {
			viewPauseButton = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (viewPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (viewPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True whenever the service holds the same list, whether it is playing, paused or stopped.
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Rebuilds the controls from the service. When the service is missing or holds another list,
	// everything is reset to zero and the bar is disabled. Otherwise the bar gets the track length
	// and position, progressUpdater is started while playing, and a fresh seek listener is
	// installed.
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when no title view is cached, no title is
			// known or the title shows no_track, so a restored or error text is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// A position or duration of -1 is shown as 0:00.
			String timeString = position != -1 ?
					TimeFormat.format(position) : "0:00";
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(timeString);
			} else {
				seekBar.setProgress(0);
				setCurrentTime(timeString);
			}

			int duration = audioService.getDuration();
			timeString = duration != -1 ?
					TimeFormat.format(duration) : "0:00";
			setTotalTime(timeString);

			if (audioService.isPlaying()) {
				// progressUpdater keeps rescheduling itself while the service plays.
				seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_MILLISECS);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag seeks the service only while it holds this list, but the time label
				// follows the drag in either case.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	// When the refresh item does not exist yet, the request is kept in progressPending and
	// onCreateOptionsMenu starts the spinner later.
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressPending = false;
	}

	// Scrolls to the saved first visible row, or to the top when none was saved.
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	// Stores the first completely visible row, or 0 when none is fully visible, together with the
	// playlist's player state and current index; commit writes synchronously.
	private void saveListPosition() {
		int index;

		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			index = firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION ?
					firstCompletelyVisibleItemPosition : 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Creates the adapter once, with this activity as all three listeners, and later only swaps
	// its playlist; then restores the scroll position and serves a pending autoplay request.
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio583575));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		boolean isSamePlaylist = false;
		if (playlist != null && audioService != null) {
			// A requested track plays when the service is stopped, or paused on another playlist.
			// With no service, both requests stay pending for onServiceConnected.
			if (autoPlayTrack >= 0) {
				// For example, with autoPlayTrack 2 and a service paused on another list, track 2
				// is played; if the service is playing, the request is dropped all the same.
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (playFirstTrack) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no pending request there is nothing to clear.
				return;
			}

			playFirstTrack = false;
		}
	}

	private void expandPlaylist() {
		// The manager expands the playlist from the resource arrays. It uses the same id and class
		// name as in onCreate, then saves the result.
		Intent intent = new Intent("com.dorvezo.iza.Audio583575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio583575_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio583575/playlist_1";
		expander.expandType = Playlist.ExpandType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = Audio583575.this.getClass().getName();

		Audio583575_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583575_track_files);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583575_track_titles);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583575_track_descriptions);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583575_track_types);
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583575_playlist.json");
		intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
		// PlaylistManagerReceiver, or until onStop.
		startRefreshAnimation();
	}

	// Moves the list's current index first, then, when the adapter has an item at that position
	// and a service is known, hands the list to the service and starts the PLAY action for the
	// position. Without a service only the index moves.
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoplay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", position);

			startService(playIntent);
			// Clearing the cached title view lets updateControls take the title from the service
			// again.
			trackTitleView = null;
			// When the connection is not open the play intent itself is used to bind, and
			// onServiceConnected then updates the controls.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// A null URL is never new; a URL equal to lastFailedUrl is not, so that stream is not fetched
	// again.
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	// Clears the pending fetch at once, then on a posted runnable removes the progress dialog,
	// fills the dialog texts from the item and the Shoutcast data, and shows the info dialog.
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// ShoutcastInfo.empty() is compared by reference, so only that instance counts
					// as no data.
					if (info != null && info != ShoutcastInfo.empty()) {
						String stringSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example, title "Radio" and song title "Jazz" give "Radio", an
							// empty line, then "Jazz".
							trackInfoTitle = item.title + stringSeparator +
									stringSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status value is reported as online.
						shoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + stringSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + stringSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + stringSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + stringSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					// Artist, album and year are blank for this path, so onPrepareDialog hides
					// those rows.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	// Hands the service playlist's position and player state over to the given playlist
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// The service's playlist is left untouched when it neither has the tracks held in
		// playlist nor is the same list as loadedPlaylist. Otherwise loadedPlaylist takes the
		// service's current track and player state, then replaces the service's playlist.
		if (audioService != null && loadedPlaylist != null) {
			// A service with no playlist skips the matching and the player state copy, and is
			// simply given loadedPlaylist below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds the activity's current tracks in order, only the
				// player state is copied, not the index.
				if (!servicePlaylist.sameContent(playlist)) {
					// A service list that is not the same list as loadedPlaylist is left alone and
					// nothing is changed.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// When the service's index does not point at the item it is playing, the item
					// is looked up in loadedPlaylist by item and then by URI. For example, a
					// playing item found at position 3 of the loaded list makes 3 its current
					// index, while a failed lookup leaves the index as it is.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The loaded list takes the service's player state so the rows show the right play
				// state.
				loadedPlaylist.playerState = audioService.getState();
			}

			// The service always ends up holding loadedPlaylist, with player type 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Applies the mode to the activity's list, shuffling it for SHUFFLE, and to the service's
	// list, which is only shuffled when its content differs from the activity's list or the
	// activity has none. Then the indicator is redrawn, the mode stored under PLAYLIST_MODE, and a
	// non-empty message shown as a toast.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			boolean hasCurrentPlaylist = playlist != null;
			boolean hasChangedOrder = !hasCurrentPlaylist || !servicePlaylist.sameContent(playlist);

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && hasChangedOrder) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// The service, the activity's list, the indicator and the stored REPEAT_MODE all take the new
	// mode; menu selections pass a null message, so only button presses show a toast.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Empty or null messages show nothing.
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Adds the non-empty details in brackets after the title and the URI when it is public, then
	// formats the result with listening_to. For example, title "Song", artist "A", no album and
	// year "1999" give "Song (A, 1999)"; with no title the URI alone is used, and with neither the
	// argument is empty.
	private String buildNowPlayingText(AudioItem audioItem) {
		String content = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String delimiter = " (";
					String titleWithDetails = trackTitle + delimiter;
					if (hasArtist) {
						titleWithDetails += artist;
						if (hasAlbum) {
							titleWithDetails += ", " + album;
						}

						if (hasYear) {
							titleWithDetails += ", " + year;
						}
					} else if (hasAlbum) {
						titleWithDetails += album;
						if (hasYear) {
							titleWithDetails += ", " + year;
						}
					} else if (hasYear) {
						titleWithDetails += year;
					}

					delimiter = ")";
					titleWithDetails += delimiter;
					trackTitle = titleWithDetails;
				}

				if (audioItem.hasPublicUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					content = trackTitle + audioItem.uri;
				} else {
					content = trackTitle;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					content = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, content);
	}

	// A color of -1 takes the primary color from the toolbar theme's accent, and the secondary
	// color from the theme's icon color for that primary, or the primary itself when the theme
	// attribute does not resolve. Playback buttons and time labels are tinted with the primary
	// color and the two mode indicators with the secondary color.
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.accentColorFor(ThemeUtils.resolveTheme(this, resId));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.iconColorFor(ThemeUtils.resolveTheme(this, resId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	// A swatch color of -1 leaves the controls' background unchanged; the second argument, which
	// hides the field of the same name, is passed on to applyThemeColors, where -1 again means the
	// theme's color.
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		if (color != -1) {
			this.musicControlsColor = color;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	private SetRingtoneReceiver ringtoneReceiver;

	// Brings the cache state of each playlist item in line with the files on disk and the player state
	final class CacheStatusTask extends AsyncTask {
		Audio583575 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateAdapter = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = NetworkPrefs.isStorageReady();
				boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isSameAsService) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service holds another list, the current item is
						// AudioItem.none(), and the isSameAsService checks below skip the play
						// status updates anyway.
						currentItem = AudioItem.none();
					}

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A flagged item loses its flag when its file is missing or
							// storage is not ready. A DOWNLOADED item is flagged if its
							// file is present, and otherwise reset to NONE.
							if (cacheItem.saved) {
								// A flagged item loses its flag when storage is not ready or its
								// file is missing.
								boolean cached = storageReady && activity.isCacheItemCached(cacheItem.fileName);

								if (!cached) {
									activity.cacheService.setItemFlag(url, false);
									updateAdapter = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean cached = storageReady && activity.isCacheItemCached(cacheItem.fileName);

								if (cached) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}

								updateAdapter = true;
							}

							CacheItem.Status status = cacheItem.status;

							// QUEUED items start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream.
							if (downloadAllowed && status == CacheItem.Status.QUEUED ) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadDefault(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
									(!isSameAsService || !isCurrentItem)) {
								// A PLAYING or STREAMING mark on any item other than the service's
								// current one is changed to STOPPED.
								activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								updateAdapter = true;
							}
						}

						// Only the service's current item of this list gets its play status
						// refreshed below.
						if (!isSameAsService || !isCurrentItem) {
							continue;
						}

						CacheItem.Status status;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								status = CacheItem.Status.STREAMING;
							} else {
								status = CacheItem.Status.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							status = CacheItem.Status.PAUSED;
						} else {
							// A stopped player leaves the current item's status unchanged.
							continue;
						}

						activity.cacheService.setItemStatus(url, status);
						updateAdapter = true;
					}
				} else {
					// Without a player service only the file check is done: flagged items whose
					// file is gone lose their flag, and DOWNLOADED items are flagged or reset to
					// NONE.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.saved) {
								boolean cached = storageReady && activity.isCacheItemCached(cacheItem.fileName);
								if (cached) {
									continue;
								}
								activity.cacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}

								boolean cached = storageReady && activity.isCacheItemCached(cacheItem.fileName);

								if (cached) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
							}

							updateAdapter = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return updateAdapter;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;

			// Cancelled tasks do not touch the list.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Takes the manager's results. A loaded or expanded list replaces the activity's list with the
	// saved modes applied, is synced with the service and shown, and is handed to the service when
	// the service held the old list; a missing saved list triggers expansion from the resource
	// arrays.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isPlayingThisPlaylist = true;
			if ("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The check runs before the playlist is replaced, against the old list; a service
				// with no playlist counts as playing this list, so it receives the new one below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio583575_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right after it is adopted.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateControls();

					// After a load the paused player's blinking time label is restarted, as on
					// connection.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.State state = audioService.getState();

						if (state == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

				return;
			}

			if ("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same adoption as for a loaded list, without the extra save or control update, and
			// the refresh spinner is stopped.
			if ("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio583575_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if ("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// Only an ERROR_EXPANDING status stops the spinner; valueOf throws when the status
			// names no ExpandStatus.
			if ("com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					ExpandStatus status = ExpandStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private CacheBinding currentCacheBinding;

	// An empty or null file name, or an unbound cache service, counts as not cached; otherwise the
	// file at the service's path must exist.
	private boolean isCacheItemCached(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// The label is looked up on first use and cached; onStop does not clear it.
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	// statusText is stored even when no view is found, so the text is saved and shown later.
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	// not a live stream and, for ringtones, that telephony exists, with a toast for each failure;
	// then SetRingtoneService gets the item, the playlist folder and the sound type. An index of
	// -1 gets the could-not-get-item toast.
	private void setAsSound(int trackNumber, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvezo.iza.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Only the three RingtoneManager types have a name; setAsSound passes only those, and any
	// other value throws.
	private String getSoundTypeName(int soundType) {
		int id;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}

	// The keys written here are the ones onCreate reads. While the info dialog shows, the scroll
	// offset is read from its live scroll view, and a pending fetch item is saved so the fetch can
	// be resumed.
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (trackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedState.putString("LastBad7Html", lastFailedUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// The dialog ids and the permission request codes are separate id spaces, so
	// DIALOG_GETTING_TRACK_INFO and PERMISSION_REQUEST_ALARM_SOUND may both be 3. The three
	// request codes also serve as the sound type kept in pendingPermissionType.
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int PENDING_REQUEST_CODE = 50;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_NONE = -1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	@Override
	public void onResume() {
		super.onResume();
	}

	// Run from the handler when the progress dialog was prepared without an item: removes the
	// dialog and shows a long toast.
	private class ClearTrackInfoRunnable implements Runnable {
		Audio583575 activity;

		ClearTrackInfoRunnable(Audio583575 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// Posted when an asset cannot be opened, so the info dialog still shows the item's own title
	// and description.
	private class AssetInfoErrorRunnable implements Runnable {
		AudioItem item;
		Audio583575 activity;

		AssetInfoErrorRunnable(Audio583575 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	// A null or empty Shoutcast result records the stream URL as failed before the dialog is
	// shown, so the next request for it skips the fetch. Only error codes -3 and -1 record the URL
	// from onError.
	private class ShoutcastInfoCallback implements ShoutcastFetchTask.Listener {
		AudioItem item;
		Audio583575 activity;

		ShoutcastInfoCallback(Audio583575 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
			if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
				activity.lastFailedUrl = item.uri;
			}
			activity.showTrackInfo(item, shoutcastInfo);
		}

		@Override
		public void onError(String url, int errorCode) {
			if (errorCode == -3 || errorCode == -1)
				activity.lastFailedUrl = url;
		}
	}

	// Copies the loaded tags into the dialog texts, using the item's own title when the tags have
	// none, removes the progress dialog, and shows the info dialog from a posted runnable. A null
	// info leaves artist, album and year empty.
	private class TrackInfoCallback implements LoadCallback {
		AudioItem item;
		Audio583575 activity;

		TrackInfoCallback(Audio583575 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public void onTrackInfoLoaded(final TrackInfo info) {
			final String title = info != null ? info.title : null, album = info != null ? info.album : "",
					artist = info != null ? info.artist : "", year = info != null ? info.year : "";
			activity.infoTask = null;
			activity.trackInfoItem = null;
			activity.trackInfoTitle = title;
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			if (title == null || title.length() == 0) {
				activity.trackInfoTitle = item.title;
			}

			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}

	// Runs once per second while the service plays; it stops when the service or seekBar is null
	// or playback ends, and updateControls starts it again.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, UPDATE_INTERVAL_MILLISECS);
			}
		}
	};
}
