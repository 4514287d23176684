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
import android.graphics.drawable.Drawable;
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

public class Audio605660 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the saved playlist file. The load, expand and save intents sent to the playlist
     * manager, and the load intent built for a download-then-play request, all carry this same
     * name, so they read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio605660_playlist.json";

    private static final String PREF_PREFIX = "com.dorvezo.iza.";
    /**
     * Named preferences file that holds the shuffle and repeat modes as enum names under the two
     * keys below. It is separate from the activity-private preferences (getPreferences) that
     * saveListPosition and restoreListPosition use for the scroll position.
     */
    private static final String PREFNAME_AUDIO_ACTIVITY = PREF_PREFIX + "AudioActivity";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These three codes serve as the permission request codes, as the values kept in
     * permRequestCode, and match context menu groups 1 to 3. handleStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int CODE_RINGTONE = 1;
    private static final int CODE_NOTIFICATION = 2;
    private static final int CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by handleSettingsPermission;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the service's LocalBinder when the connection comes up. It stays set after
     * onServiceDisconnected and onStop and is cleared only in onDestroy, so a non-null value does
     * not prove the service is bound right now.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created each time the cache service connects, because an AsyncTask instance
     * can be executed only once; onStop cancels it before unbinding the cache service.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. It is read back from the view in
     * onSaveInstanceState and reapplied, after a post, when the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * under way. It is saved in the state bundle so that onCreate after recreation treats track
     * info as pending.
     */
    AudioItem pendingItem;
    /**
     * The fetch task for pendingItem. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    InfoTask metadataLoader;
    /**
     * Uri of the last live stream whose info fetch failed or returned nothing. isNewShoutcastUrl
     * compares against it so the same stream is not fetched again; the value survives recreation
     * through the state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager. It decides between loading and
     * building the playlist directly in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting on it, so playback is started at
     * most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the options menu exists or when refresh is removed
     * from it. startRefreshProgress cannot show the spinner without it and records the request in
     * progressStartPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu honours it, and it is
     * saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it once, and the
     * share fallback uses it for the app name.
     */
    int appLabelRes = -1;
    /**
     * A value of -1 in both fields means no permission flow is pending. permTrackIndex holds the
     * playlist index of the chosen track, not a ringtone type. The index is carried through the
     * dialog and permission callbacks and then passed to setAsRingtoneOrSound.
     */
    private int permRequestCode = -1;
    private int permTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new message changes the text of
     * the same toast instead of creating another one.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called and no matching unbind has happened yet; onStart and
     * playTrack check it so they do not bind twice, and onStop uses it to unbind a bind that never
     * connected.
     */
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility that the next blink tick applies. Starting from false, the first tick hides
     * the time label, the second shows it, and so on.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity object is constructed, so it posts to the main thread. Fetch
     * listeners use it to reach the dialogs and the views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the service reference is stored, the control bar refreshed, and the two playlists
     * reconciled. If the service already holds a non-empty playlist that isSameAs this screen's,
     * the screen adopts the service's object so both share one current index and state; if the
     * service holds nothing or an empty list, it receives this screen's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder returned by AudioService is a LocalBinder; the service instance
            // is read through its serviceRef.
            Audio605660.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio605660.this.serviceBound = true;
            // Runs before reconciliation, while isCurrentPlaylistPlaying still compares this
            // screen's own playlist object with the service's.
            Audio605660.this.refreshPlayerUi();
            if (Audio605660.this.audioService != null && Audio605660.this.isCurrentPlaylistPlaying()
                && Audio605660.this.audioService.getState() == AudioService.State.Paused) {
                Audio605660.this.startTimeBlink();
            }
            // Reconciliation needs both sides. With no playlist yet (an expandable list still
            // loading), the PLAYLIST_LOADED handler does this work later.
            if (Audio605660.this.playlist != null && Audio605660.this.audioService != null) {
                Playlist servicePlaylist = Audio605660.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the screen switches to the service's instance and the adapter
                    // is pointed at it, so the list shows the index and state the service is
                    // actually using.
                    if (Audio605660.this.playlist.isSameAs(servicePlaylist)) {
                        Audio605660.this.playlist = servicePlaylist;
                        // Player type 0 and autoplay off are set every time this screen hands a
                        // playlist over or adopts one.
                        Audio605660.this.audioService.playerType = 0;
                        Audio605660.this.audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio605660.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist, or an empty one, so it receives this screen's
                    // playlist.
                    Audio605660.this.audioService.setPlaylist(Audio605660.this.playlist);
                    Audio605660.this.audioService.playerType = 0;
                    Audio605660.this.audioService.setAutoplay(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both flags are
                // cleared so a later reconnect does not start playback again.
                if (Audio605660.this.autoPlayTrack >= 0) {
                    Audio605660.this.playTrack(Audio605660.this.autoPlayTrack);
                    Audio605660.this.autoPlayTrack = -1;
                    Audio605660.this.autoPlayPending = false;
                } else if (Audio605660.this.autoPlayPending) {
                    Audio605660.this.playTrack(0);
                    Audio605660.this.autoPlayPending = false;
                }
            }
            // Redrawn after the service is known, since getShuffleMode and getRepeatMode fall back
            // to the service when preferences give nothing.
            Audio605660.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference.
            Audio605660.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first and this screen's own cache file merged into
            // it second; the sync task starts only after both calls have returned.
            Audio605660.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio605660.this.cacheBound = true;
            Audio605660.this.audioCacheService.selectFile("audio_cache.dat");
            Audio605660.this.audioCacheService.mergeCachedFile("Audio605660_cache.dat");
            // The sync task reads the activity through its activity field, so the field is set
            // before execute.
            Audio605660.this.cacheSyncTask = new CacheSyncTask();
            Audio605660.this.cacheSyncTask.activity = Audio605660.this;
            Audio605660.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio605660.this.cacheBound = false;
            // The cache binding belongs to the lost connection, so it is dropped.
            Audio605660.this.cacheBinding = null;
        }
    };

    /**
     * Toggles the elapsed-time label on each tick while playback is paused.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio605660.this.currentTimeView != null) {
                // Example: timeBlinkVisible starts false, so the first tick hides the label and
                // flips the flag to true, and the second tick shows it again.
                int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                Audio605660.this.currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Each run reads the service position once, updates the seek bar and the elapsed time, and
     * reposts itself after 1000 ms only while the service is playing. A pause or stop ends the
     * chain; refreshPlayerUi starts it again. Posting on the seek bar keeps every run on the main
     * thread.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            boolean hasAudioService = Audio605660.this.audioService != null;
            if (!hasAudioService) {
                return;
            }
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    Audio605660.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    // A position of -1 means none is known, so the label shows "0:00".
                    seekBar.setProgress(currentPosition);
                    Audio605660.this.setCurrentTimeText("0:00");
                }
                if (Audio605660.this.audioService.isPlaying()) {
                    seekBar.postDelayed(Audio605660.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: its title with any album, artist and year in parentheses
     * separated by ", ", then the uri after a space when the item has a public uri. Without a
     * title only the uri is used, and with neither the inner text is empty. The result is always
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String sTrackNameWithDetails = "";
        if (ai != null) {
            String sTrackName = ai.title;
            if (sTrackName != null && sTrackName.length() > 0) {
                String sAlbum = ai.album;
                String sArtist = ai.artist;
                String sYear = ai.year;
                boolean bHasAlbum = sAlbum != null && sAlbum.length() > 0;
                boolean bHasArtist = sArtist != null && sArtist.length() > 0;
                boolean bHasYear = sYear != null && sYear.length() > 0;

                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // artist "B" and year "1999" without an album give "Song (B, 1999)"; with none of
                // the three the title stays plain.
                if (bHasAlbum || bHasArtist || bHasYear) {
                    String sDetails = sTrackName + " (";
                    if (bHasAlbum) {
                        sDetails += sAlbum;
                        if (bHasArtist) {
                            sDetails += ", ";
                            sDetails += sArtist;
                        }
                        if (bHasYear) {
                            sDetails += ", ";
                            sDetails += sYear;
                        }
                    }
                    else if (bHasArtist){
                        sDetails += sArtist;
                        if (bHasYear) {
                            sDetails += ", ";
                            sDetails += sYear;
                        }
                    }
                    else if (bHasYear) {
                        sDetails += sYear;
                    }
                    sTrackName = sDetails + ")";
                }

                // The uri is only added for items whose uri is public.
                if (ai.hasPublicUri()) {
                    sTrackNameWithDetails = (sTrackName.length() > 0 ? sTrackName + " " : sTrackName) + ai.uri;
                }
                else {
                    sTrackNameWithDetails = sTrackName;
                }
            }
            else {
                // No title: the uri stands in for it, provided it is non-empty.
                String sFilenameOnly = ai.uri;
                if (sFilenameOnly != null && sFilenameOnly.length() > 0) {
                    sTrackNameWithDetails = ai.uri;
                }
            }
        }
        // Applied even when ai is null or nothing was found, so callers always get the format
        // string filled with whatever was built.
        sTrackNameWithDetails = this.getString(R.string.listening_to, sTrackNameWithDetails);
        return sTrackNameWithDetails;
    }

    /**
     * Final step of the ringtone, notification and alarm flow. The code and track index are stored
     * first because the rationale dialog and the permission callback run later and read them from
     * the fields. If storage write permission is missing, the user is either shown a rationale
     * dialog or asked directly, and onRequestPermissionsResult finishes the job. If it is already
     * granted, the sound is set at once.
     */
    private void handleStoragePermission(int permRequestCode, int permTrackIndex) {
        this.permRequestCode = permRequestCode;
        this.permTrackIndex = permTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog sits between the user and the system request. OK sends the
            // request with the stored code, and any other button or a cancel clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String sConfirmMessage = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(sConfirmMessage,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // The stored code doubles as the permission request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Audio605660.this, permissions, Audio605660.this.permRequestCode);
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Audio605660.this.permRequestCode = -1;
                                    Audio605660.this.permTrackIndex = -1;
                                }
                                break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default: {
                                    Audio605660.this.permRequestCode = -1;
                                    Audio605660.this.permTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio605660.this.permRequestCode = -1;
                            Audio605660.this.permTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The permission result arrives in onRequestPermissionsResult, which also clears the
            // pending fields.
            ActivityCompat.requestPermissions(this, permissions,
                permRequestCode);
            return;
        }
        // Reached only when permission is already granted; an unknown code does nothing and is
        // simply cleared below.
        switch (permRequestCode) {
            case CODE_RINGTONE: {
                this.setAsRingtoneOrSound(permTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case CODE_NOTIFICATION: {
                this.setAsRingtoneOrSound(permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case CODE_ALARM: {
                this.setAsRingtoneOrSound(permTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default: {

            }
        }
        // The request was handled synchronously, so the pending state is cleared here.
        this.permRequestCode = -1;
        this.permTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs as the
     * max-age extra. The outcome arrives as a PLAYLIST_LOADED broadcast, which installs the
     * playlist, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("com.dorvezo.iza.Audio605660.PlaylistManager.action.LOAD",
            null,
            this, Audio605660_PlaylistManager.class);
        loadIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(loadIntent);
    }

    /**
     * Fills the track info dialog fields for a stream from its ShoutcastInfo. Artist, album and
     * year are blanked because stream info supplies none, so values left over from an earlier file
     * lookup do not show.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The check against ShoutcastInfo.empty() is by reference, so it only matches the instance
        // that empty() returns; a null info takes the same plain path.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // When the stream reports a song title, the dialog title is the item title, a blank
            // line, then the song title; otherwise just the item title.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners))).append(newline)
                .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(newline)
                .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(newline)
                .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so these are set to empty strings, which
        // onPrepareDialog hides.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completion path for stream info fetches. The loader and pending item are cleared at once so
     * a save in between no longer records a fetch in progress; the dialog work is posted to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    Audio605660.this.removeDialog(3);
                    Audio605660.this.setTrackInfo(item, info);
                    Audio605660.this.trackInfoScrollY = 0;
                    Audio605660.this.showingTrackInfo = true;
                    Audio605660.this.showDialog(2);
                    Audio605660.this.isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle. SEQUENTIAL sets the shuffle icon in the control color, SHUFFLE
     * keeps whatever icon is shown and tints it with the accent color, and any other value resets
     * to the control-colored icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            Drawable shuffle = null;
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                {
                    shuffle = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(shuffle);
                    color = this.controlColor;
                }
                    break;
                // No drawable is set here, so the icon from the last SEQUENTIAL or default pass
                // stays in place.
                case SHUFFLE:
                {
                    color = this.accentColor;
                }
                    break;
                // The default branch returns before the shared tint below, because it has already
                // applied its own.
                default:
                {
                    shuffle = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(shuffle);
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, persists it and
     * optionally shows a toast. Turning shuffle on reorders this screen's playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;

            // Only shuffle audioServicePlaylist if it is not the same as this.playlist.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // sameContent is true when the service already holds this screen's playlist (the
                // same object after onServiceConnected), and shuffling it a second time would
                // reorder the list again.
                boolean bPlaylistsAreTheSame = (this.playlist != null) ? audioServicePlaylist.sameContent(this.playlist) : false;
                if (!bPlaylistsAreTheSame) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleMode reads it back in the indicator and menu code.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Tints the repeat toggle: OFF shows the repeat icon in the control color, ONE_TRACK shows the
     * repeat-one icon in the accent color, ALL_TRACKS shows the repeat icon in the accent color,
     * and any other value resets to the control-colored repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable repeat = null;
            int color;
            switch (repeatMode) {
                // The color chosen in each case is applied by the single SRC_IN tint after the
                // switch.
                case OFF:
                {
                    repeat = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    color = this.controlColor;
                }
                break;
                case ONE_TRACK:
                {
                    repeat = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeat);
                    color = this.accentColor;
                }
                break;
                case ALL_TRACKS:
                {
                    repeat = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    color = this.accentColor;
                }
                break;
                default:
                {
                    repeat = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a repeat mode on the service and on this screen's playlist, redraws the indicator,
     * persists the mode and shows the toast when one is given. The menu paths pass null, so they
     * change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (this.audioService != null) {
            // The service is told through setRepeatMode, while the playlist field is assigned
            // directly.
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons and switches on which, so callers must handle
     * BUTTON_POSITIVE and BUTTON_NEGATIVE. Back or a touch outside goes to cancelListener instead;
     * both permission flows clear their pending state on anything but the positive button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause when playing is true and this screen's playlist is the service's, and play in
     * every other case. When both buttons exist exactly one of them is visible. The views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // isCurrentPlaylistPlaying checks only playlist identity, so the playing argument supplies
        // the actual playback state.
        boolean bPlaylistIsPlaying = playing ? isCurrentPlaylistPlaying() : false;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bPlaylistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (bPlaylistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the file exists at the path the cache service gives for that name. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from the last failing one; while lastBadHtml is null
     * every non-null url counts as new.
     */
    private boolean isNewShoutcastUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the sound flow when the app may not change system settings. The code and track
     * index are stored, a confirm dialog explains why, and OK opens the system write-settings
     * screen for this package; onActivityResult then continues into handleStoragePermission.
     */
    private void handleSettingsPermission(int permRequestCode, int permTrackIndex) {
        this.permRequestCode = permRequestCode;
        this.permTrackIndex = permTrackIndex;

        String sConfirmMessage = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(sConfirmMessage,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opened with REQUEST_WRITE_SETTINGS so the return lands in
                            // onActivityResult, which reads the stored code and index.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvezo.iza"));
                            Audio605660.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio605660.this.permRequestCode = -1;
                            Audio605660.this.permTrackIndex = -1;
                        }
                        break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default: {
                            Audio605660.this.permRequestCode = -1;
                            Audio605660.this.permTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio605660.this.permRequestCode = -1;
                    Audio605660.this.permTrackIndex = -1;
                }
            }
        );

    }

    /** Hands the loaded playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over without any index matching.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds this screen's content, no index matching is needed.
                // Otherwise a service playing some other playlist (not isSameAs the new one) is
                // left alone and the method returns before setPlaylist.
                if (!servicePlaylist.sameContent(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by item then by uri. Example: the service says index 3, but the
                    // playing item now sits at 5 in the new list, so 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state onto the new playlist, so a list saved later
                // records it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with empty text, then only its text is changed on each call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the accent and control colors and tints the control bar. An argument of 0xffffffff,
     * which as an int is -1 (the value onCreate passes), means no swatch color is known; the
     * accent then comes from the toolbar theme attribute, and if that attribute does not resolve
     * (0) the accent keeps its previous value.
     */
    private void applyThemeColors(int dominantDarkColorFromToolbarBackground) {
        if (dominantDarkColorFromToolbarBackground == 0xffffffff) {
            int toolbarBackground = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarBackground != 0) {
                dominantDarkColorFromToolbarBackground = ThemeUtils.accentColorFor(ThemeUtils.resolveTheme(this, toolbarBackground));
                this.accentColor = dominantDarkColorFromToolbarBackground;
            }
        }
        else {
            this.accentColor = dominantDarkColorFromToolbarBackground;
        }
        // The control color starts equal to the accent and is replaced by the toolbar theme's icon
        // color when the theme attribute resolves.
        this.controlColor = this.accentColor;
        {
            int toolbarBackground = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarBackground != 0) {
                this.controlColor = ThemeUtils.iconColorFor(ThemeUtils.resolveTheme(this, toolbarBackground), this.accentColor);
            }
        }
        {
            // Play, pause, previous, next, the title and both time labels use the accent color;
            // the shuffle and repeat toggles use the control color.
            ImageView imagePlay = (ImageView) this.findViewById(R.id.play);
            if (imagePlay != null) {
                imagePlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imagePause = (ImageView) this.findViewById(R.id.pause);
            if (imagePause != null) {
                imagePause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(this.accentColor);
            }
        }
        {
            final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
            if (timeCurrent != null) {
                timeCurrent.setTextColor(this.accentColor);
            }
        }
        {
            ImageView imagePrev = (ImageView) this.findViewById(R.id.prev);
            if (imagePrev != null) {
                imagePrev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageNext = (ImageView) this.findViewById(R.id.next);
            if (imageNext != null) {
                imageNext.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            // updateShuffleIndicator and updateRepeatIndicator tint these toggles again according
            // to the current mode.
            ImageView indicator_shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
            if (indicator_shuffle != null) {
                indicator_shuffle.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView indicator_repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
            if (indicator_repeat != null) {
                indicator_repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
            if (timeTotal != null) {
                timeTotal.setTextColor(this.accentColor);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and, for the ringtone type only, a device with a phone radio. Each
     * failure shows a long toast naming the reason. On success SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int playlistIndex, int ringtoneType) {
        // getRingtoneTypeName throws for unknown types; every caller passes one of the three
        // RingtoneManager types.
        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
        else {
            if (this.playlist != null) {
                AudioItem ringtoneItem = null;
                if (this.playlist.isValidIndex(playlistIndex)) {
                    ringtoneItem = this.playlist.getItem(playlistIndex);
                }
                if (ringtoneItem != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused for all
                    // three types.
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        // The ringtone type is refused when isCellular reports no phone radio;
                        // notification and alarm sounds are allowed anyway.
                        if (!this.isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                        else {
                            // The outcome is broadcast as RINGTONE_SET or ERROR, which
                            // SetRingtoneReceiver is registered for between onStart and onStop.
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            svcIntent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            svcIntent.putExtra("com.dorvezo.iza.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(svcIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear this reference, unlike
     * titleView and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (Audio605660.this.totalTimeView == null) {
            Audio605660.this.totalTimeView = (TextView) Audio605660.this.findViewById(R.id.time_total);
        }
        if (Audio605660.this.totalTimeView != null) {
            Audio605660.this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing a track through the service. The adapter's item decides whether anything
     * happens, so recyclerView must already exist (it is created in onCreate). Nothing happens
     * without a service reference, which means the bind branch only covers a service kept after
     * onServiceDisconnected cleared serviceBound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The current index moves even when the service is absent, so the list highlights the
            // chosen track.
            this.playlist.setCurrentIndex(position);
        }
        // The adapter holds the same playlist, so this is the item at that position; an
        // out-of-range position is left to the adapter's getItem.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
        // The whole playlist goes to the service, and the track is chosen through the TRACK_INDEX
        // extra of the play intent.
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoplay(false);

            Intent svcIntent = new Intent(this.audioService.getPlayAction(),
                null,
                this, this.audioService.getClass());

            svcIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", position);

            this.startService(svcIntent);

            // Clearing the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text instead of keeping the old one.
            this.titleView = null;

            // When not bound, the same intent is used for binding and onServiceConnected refreshes
            // the bar; the early return skips a refresh with stale state.
            if (!serviceBound) {
                this.bindRequested = true;

                this.bindService(svcIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Set title here after binding or after service is started.
            this.refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (Audio605660.this.currentTimeView == null) {
            Audio605660.this.currentTimeView = (TextView) Audio605660.this.findViewById(R.id.time_current);
        }
        if (Audio605660.this.currentTimeView != null) {
            Audio605660.this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased followed by "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * The text is kept in statusText even when the view is missing, because statusText is saved in
     * the bundle and compared against the no_track string elsewhere.
     */
    private void setTitleText(String title) {
        // Other code compares this value with getString(R.string.no_track) to tell the idle title
        // from a real one.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Creates an empty playlist shell under the same id onCreate uses, with the persisted modes.
     * It is handed to the manager statically before the service starts, and the manager fills it
     * from the four resource arrays and saves it. The spinner stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dorvezo.iza.Audio605660.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio605660_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio605660/playlist_2";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // Must be set before startService, because the manager reads it through the static getter
        // while handling the intent.
        Audio605660_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio605660_track_files);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio605660_track_titles);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio605660_track_descriptions);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio605660_track_types);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // If the options menu does not exist yet, the spinner request is kept in
        // progressStartPending and applied by onCreateOptionsMenu.
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list (creating the adapter on first use, with this
     * activity as both track-click and context-menu listener), restores the saved scroll position,
     * and then handles any pending autoplay. Without a playlist or a service the autoplay fields
     * are left for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; after that only its playlist is swapped, which keeps the
        // same adapter attached to the view.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio605660));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll position comes from the activity-private preferences written by saveListPosition
        // in onPause and before a refresh.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean bSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist is not restarted, and one that
                // is playing is never interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's track is used at most
                // once.
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the flags need no change.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean bSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bSamePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The named file shared by the mode setters and loaders; getSharedPreferences returns it by
     * name in private mode.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREFNAME_AUDIO_ACTIVITY,
            Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stored preference first; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only with no preferences object, because a
     * missing key already defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        // With a preferences object present, a missing key already produced OFF, so this branch
        // does not run.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name, defaulting to OFF when the key is absent.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String sRepeatMode = prefs.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String sShuffleMode = prefs.getString(PREFKEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity-private preferences, not the named modes file, and scrolls to item 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        // getPreferences gives a file private to this activity class, separate from the file
        // getPrefs returns.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible list row, along with the playlist's player state and current
     * index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible (for example a row taller than the list), so 0
            // is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // commit writes synchronously, so the position is stored before the refresh or pause
            // that triggered this goes on.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True when this screen's playlist isSameAs the service's, whether the service is playing,
     * paused or stopped; false if either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean bCurrentPlaylistPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            bCurrentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return bCurrentPlaylistPlaying;
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean bCanWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCanWriteSettings = Settings.System.canWrite(this);
        }
        return bCanWriteSettings;
    }

    /**
     * Counts as cellular unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony
     * manager also counts as cellular.
     */
    private boolean isCellular() {
        boolean bIsCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE turns the flag off; GSM, CDMA and SIP types leave it true.
        if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            bIsCellular = false;
        }
        return bIsCellular;
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private static boolean isStorageMounted() {
        boolean bStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return bStorageMounted;
    }

    /**
     * Replaces the refresh item with the progress layout. Without a menu item yet, the request is
     * recorded and onCreateOptionsMenu applies it once the menu exists.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.progressStartPending = pending;
    }

    /**
     * Restores the plain refresh item and drops any deferred request, so a menu created later does
     * not show a spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up again every time,
     * because onStop drops it. When the service is on this playlist the bar is enabled and, if a
     * track is prepared, filled from its position and duration; otherwise everything is reset to
     * the idle state. Nothing is updated if the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        // Looked up every call rather than cached, since onStop sets the field to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // isCurrentPlaylistPlaying checks identity only, so a paused or stopped service on
            // this playlist also takes this branch.
            if (Audio605660.this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                // Before a track is prepared there is no duration, so only the progress is zeroed.
                boolean bTrackLoaded = this.audioService.isPrepared();
                if (bTrackLoaded) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced when the view was dropped (after playTrack or onStop),
                    // when none was ever set, or when it still shows the no_track text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // Duration -1 means unknown and shows "0:00".
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    // If paused, then do not update the seek bar and current time anymore.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    // Not prepared: progress is zeroed, but the time labels and the title keep
                    // their current text.
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh and replaces the last one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time, since the service may have moved to
                                // another playlist after this listener was installed; the label
                                // still follows the thumb.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                Audio605660.this.setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Chooses between the play and pause buttons from the service's actual playback
                // state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: bar disabled, times "0:00", title no_track, blinking stopped, and
                // the list redrawn so no row still looks active.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands this screen's playlist to the manager through the static setter, then asks it to write
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dorvezo.iza.Audio605660.PlaylistManager.action.SAVE", null, this,
            Audio605660_PlaylistManager.class);
        saveIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService so the manager saves this object rather than one from an earlier
        // load.
        Audio605660_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Both modes come from the getters, so preferences win over the playlist and service values.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Forces the label visible so blinking cannot leave it hidden. It does nothing if the time
     * label was never looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Clicking on track from recycler view.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        Audio605660.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a playlist row. The group id names the action and the item id
     * carries the playlist position, which onContextItemSelected reads back. Invalid positions
     * produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menuList, int position) {
        // Invalid positions add nothing, so the menu stays empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menuList.setHeaderTitle(audioItem.title);
                // Group 6 is track info. Groups 1 to 3 match the CODE_* constants, and group 4 is
                // share.
                menuList.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menuList.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, the same test
            // setAsRingtoneOrSound applies.
            if (this.ringtoneAllowed && this.isCellular()) {
                menuList.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menuList.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menuList.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menuList.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio605660_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = null;
        {
            classes = this.getResources().getStringArray(R.array.activity_000_classes);
        }
        return classes;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by every instance, passing "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. The decision rests on canWriteSettings, not on
     * resultCode: if writing is now allowed and a sound flow is pending, it goes on to the storage
     * permission step; otherwise the pending flow is dropped. Other request codes only reach the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request is handled here; everything else goes straight to the base
        // class.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permRequestCode != -1 && this.permTrackIndex != -1) {
                    this.handleStoragePermission(this.permRequestCode, this.permTrackIndex);
                }
            } else {
                this.permRequestCode = -1;
                this.permTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop need a service reference and go to it as
     * start-service intents. Previous and next go to the service only when it holds this playlist;
     * otherwise they only move this screen's current index and redraw the list. Shuffle toggles
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always hands this screen's playlist to the service first, so pressing play
            // switches the service to it.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;

                    Intent svcIntent = new Intent(this.audioService.getPlayAction(),
                        null,
                        this, this.audioService.getClass());

                    // The playlist's current index is used, so after next was pressed twice on an
                    // idle list starting at index 0, play starts at index 2. Without a playlist it
                    // is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
                    this.startService(svcIntent);

                    Audio605660.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to whatever the service is playing, whichever playlist that
                // is.
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getPauseAction(),
                        null,
                        this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(),
                        null,
                        this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
            }
            else if (id == R.id.prev) {
                // The service moves only when it holds this playlist; otherwise this screen's
                // index is stepped locally.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent svcIntent = new Intent(this.audioService.getPreviousAction(),
                        null,
                        this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
                else if (this.playlist != null) {
                    // Nothing plays here; the changed index shows in the list and is used by the
                    // next press of play.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent svcIntent = new Intent(this.audioService.getNextAction(),
                        null,
                        this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode so the toggle follows the persisted value rather than the
                // one on the service.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
                    default: {

                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu items by group id, with the item id as the playlist position. Group
     * 6 opens track info; groups 1 to 3 start the sound flow; 4 shares; 11 to 13 and 19 drive the
     * cache; 14 and 15 play; 16 and 17 pause or stop the current track; 18 resets it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a position in their id belong to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 equal CODE_RINGTONE, CODE_NOTIFICATION and CODE_ALARM.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // When settings cannot be written, the settings screen comes first and
                    // onActivityResult continues into the storage step.
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(CODE_RINGTONE, itemId);
                    } else {
                        this.handleSettingsPermission(CODE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(CODE_NOTIFICATION, itemId);
                    } else {
                        this.handleSettingsPermission(CODE_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(CODE_ALARM, itemId);
                    } else {
                        this.handleSettingsPermission(CODE_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    // The share intent is created only when an item was found; otherwise a toast
                    // explains the problem and nothing is started.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            // If the built text is empty, the share falls back to listening_to
                            // with the app's name.
                            String shareText = text.length() == 0
                                ? this.getString(R.string.listening_to, AppUtils.getName(this, this.appLabelRes)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams; anything else is ignored silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate codes from the generator keep this play PendingIntent and the
                        // load PendingIntent below from being matched to, and overwriting, an
                        // existing PendingIntent with the same code.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvezo.iza.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio605660_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvezo.iza.extra.TITLE", title);
                        }
                        // A load intent for this playlist file travels with the play intent as a
                        // PendingIntent, so that side can reload the playlist when it acts.
                        Intent loadIntent = Audio605660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // The play PendingIntent is what the cache service fires after the
                        // download, so playback starts at this item index once the file is ready.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay on.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Built on the application context, like the other cache intents.
                                Intent downloadIntent = new Intent("com.dorvezo.iza.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio605660.buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download only, with autoplay off; streams and non-downloadable items are
                    // ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dorvezo.iza.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen position.
            case 14:
            case 15:
                this.playTrack(itemId);
                Audio605660.buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Reset: for the current track of the service's playlist it seeks to 0 and zeroes
                // the cached item size; for any other row only the cache size is zeroed, and only
                // with a bound cache service. The list is redrawn only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean bChanged = false;
                    // Only the current track of the playlist the service holds is seeked back to
                    // the start.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        bChanged = true;
                    } else if (this.audioCacheService != null) {
                        // Not the current track: only the cache entry size is zeroed.
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        bChanged = true;
                    }
                    if (bChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent when it is not.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dorvezo.iza.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvezo.iza.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * list, restores the saved state, reads the autoplay extra and then gets a playlist. Unless
     * the manager is already loading, an expandable list is requested from it and any other list
     * is built directly from the four arrays and shown. Finally the media volume stream, the ads
     * and the theme colors are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio605660_activity_title);
        // The control bar is inflated before the buttons are looked up, because they live in its
        // layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled once; a value already present is kept.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppUtils.getLabelRes(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way at save time counts as pending track info.
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // autoPlayTrack is -1 unless the launching intent names a track.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false here; only autoPlayTrack can request autoplay from the intent.
        this.autoPlayPending = false;
        // If the manager is already loading, perhaps started before a recreation, a second load is
        // not started and its broadcast is awaited instead.
        if (!Audio605660_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605660_track_types,
                R.array.Audio605660_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start, and 0 when the
                // track info dialog is showing or a fetch is pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built right here under the same id
                // expandPlaylist uses, with the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio605660/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio605660_track_files,
                    R.array.Audio605660_track_titles,
                    R.array.Audio605660_track_descriptions,
                    R.array.Audio605660_track_types);
                resourceBuilder.expandType = Playlist.ExpandType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Fresh start with a load in progress: the flags are computed from the arrays; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605660_track_types,
                    R.array.Audio605660_track_files);
            }
            // Shows the spinner if the manager is in the middle of an expansion.
            if (Audio605660_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar swatch color yet; onToolbarSwatchReady calls this again with real
        // colors.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio605660.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio605660.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate, because the fetch reports no progress.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling aborts the fetch, clears the pending state and removes the dialog
                    // so it is built again next time; with no loader running it does nothing.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio605660.this.metadataLoader != null) {
                                Audio605660.this.metadataLoader.cancel(true);
                                Audio605660.this.metadataLoader = null;
                                Audio605660.this.pendingItem = null;
                                Audio605660.this.removeDialog(3);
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

    /**
     * Share is forced onto the toolbar when enabled, and refresh is kept only for expandable
     * playlists, where a deferred spinner request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is shown it always appears as a toolbar action with the share icon.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Any spinner requested before the menu existed is applied here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference;
     * unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        // pendingItem is cleared even when no loader was running.
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position and re-expands the playlist; the
     * repeat items need a playlist; share builds its text from the service when a track is
     * prepared, or from this screen's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                {
                    this.saveListPosition();
                    this.expandPlaylist();
                    Audio605660.buildEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // Without a playlist the item is left unhandled and falls through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text is built from what the service is actually playing, or else from this
            // screen's current item.
            case R.id.share:
                {
                    String text = "";
                    // Example: now-playing text "Song" and a current item with a public uri give
                    // the listening_to text for "Song", a space, then the uri. A now-playing text
                    // equal to no_track is skipped.
                    if (this.audioService != null && this.audioService.isPrepared()) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                            text = this.getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasPublicUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        // Used only when the service has no prepared track and this playlist has a
                        // current index.
                        text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                    // With nothing to share, the text falls back to listening_to with the app's
                    // name.
                    String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getName(this, this.appLabelRes)) : text;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    this.startActivity(shareIntent);
                    handled = true;
                    break;
                }
            // The shuffle items change the mode but report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position here lets refreshList restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2 every section (artist, album,
     * year, stream info, description) shows its heading, divider and text only when its text is
     * non-empty. For id 3 the fetch starts, chosen by the type of the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while it is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are empty for streams (setTrackInfo) and filled from file
                // metadata for other tracks.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // The stream info block comes from setTrackInfo; file lookups set it to "".
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is applied only when the description is shown, since
                // that is the section that scrolls.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll is applied after the current layout work
                            // rather than before the text has been measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio605660.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for pendingItem: stream info for live streams, file metadata for
            // assets, and a remote metadata fetch for everything else. Every path ends by removing
            // dialog 3 and showing dialog 2, or a toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams skip the file metadata paths.
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again; its dialog shows item
                    // data only.
                    if (this.isNewShoutcastUrl(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastFetchTask.Listener shoutcastListener = new ShoutcastFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result marks the stream url as bad, and showTrackInfo
                                // still shows the item title and description.
                                if (info == null) {
                                    Audio605660.this.lastBadHtml = item.uri;
                                }
                                Audio605660.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error codes -3 and -1 record the url; any other code leaves
                                // lastBadHtml as it was.
                                if (errorCode == -3 || errorCode == -1)
                                    Audio605660.this.lastBadHtml = url;
                            }
                        };
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(shoutcastListener);
                        this.metadataLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Known-bad stream: the empty instance makes setTrackInfo leave out the stream
                    // block.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and remote fetches; the dialog work is posted to the
                // main-thread handler.
                LoadCallback infoListener = new LoadCallback() {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo info) {
                        // A null result gives a null title (falling back to the item's own title)
                        // and empty album, artist and year, which the dialog hides.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : "",
                            artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        Audio605660.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio605660.this.metadataLoader = null;
                                Audio605660.this.pendingItem = null;
                                Audio605660.this.removeDialog(3);
                                // An empty fetched title also falls back to the item's own title.
                                Audio605660.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                Audio605660.this.trackInfoAlbum = album;
                                Audio605660.this.trackInfoArtist = artist;
                                Audio605660.this.trackInfoYear = year;
                                Audio605660.this.trackInfoShoutcast = "";
                                Audio605660.this.trackInfoDescription = item.description;
                                Audio605660.this.trackInfoScrollY = 0;
                                Audio605660.this.showingTrackInfo = true;
                                Audio605660.this.showDialog(2);
                            }
                        });
                    }
                };
                // Asset tracks are read from the app's assets through a file descriptor.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.metadataLoader = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataLoader = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio605660.this.removeDialog(3);
                                    Audio605660.this.setTrackInfo(item, ShoutcastInfo.empty());
                                    Audio605660.this.trackInfoScrollY = 0;
                                    Audio605660.this.showingTrackInfo = true;
                                    Audio605660.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up from its uri.
                StreamInfoFetchTask urlTask = new StreamInfoFetchTask(infoListener);
                this.metadataLoader = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed and
            // a long toast says track info is unavailable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio605660.this.removeDialog(3);
                        Toast.makeText(Audio605660.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Marks the shuffle and repeat radio items that match the stored modes each time the menu is
     * about to show; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Read from preferences, the same source the toggles write.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant of the first permission runs the stored sound request. A denial, or an empty result
     * when the request was interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the CODE_* values handleStoragePermission passed in.
        switch (requestCode) {
            case CODE_RINGTONE:
                // permTrackIndex is the playlist index stored when the flow began.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending flow is cleared on every result, even for codes this screen did not send.
        this.permRequestCode = -1;
        this.permTrackIndex = -1;
    }

    /**
     * Only expandable playlists react to a restart. The manager's stored status decides: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            // Status is read from the manager, so it reflects work done while this screen was
            // stopped.
            ExpandStatus status = Audio605660_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            // Reload with DAY_IN_MILLIS, as on a normal onCreate.
            if (status == ExpandStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is under way, which is how onCreate knows to treat info as
        // pending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless a bind is already active or pending, binds the cache service
     * each time, registers the three local receivers if they are not registered, and refreshes the
     * control bar. On the first start audioService is still null, so the bar shows the idle state
     * until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start; the intents this screen sends still pass player type 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep repeated starts from stacking binds on the same connection.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent bindIntent = new Intent("com.dorvezo.iza.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start because onStop unbinds it on every stop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once per start and set back to null in onStop, so a
        // start/stop pair never registers it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.iza.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Uses whatever service reference survived the last stop.
        this.refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved on stop unless the manager is saving it. View references
     * are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two writes of the file are not started
        // together.
        if (this.playlistExpandable && !Audio605660_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelled before the cache service is unbound, since the task calls it from its
        // background loop.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unconditional, matching the unconditional bind in onStart.
        this.unbindService(this.cacheServiceConnection);
        // A bind still waiting for its connection, or one whose service disconnected, is unbound
        // too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * iSwatch equal to 0xffffffff (-1) means no swatch, and the control bar keeps its background;
     * any other value becomes its background color.
     */
    @Override
    protected void onToolbarSwatchReady(int iSwatch, int dominantDarkColorFromToolbarBackground) {
        if (iSwatch != 0xffffffff) {
            this.toolbarColor = iSwatch;
            LinearLayout layoutMusicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layoutMusicControls != null) {
                layoutMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even without a swatch; applyThemeColors handles its own -1 value.
        this.applyThemeColors(dominantDarkColorFromToolbarBackground);
    }

    /**
     * The base class's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bRingtoneSet = "com.dorvezo.iza.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean bError = "com.dorvezo.iza.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes and pass it to the service, NOT_LOADED starts an expansion,
     * ERROR with status ERROR_EXPANDING stops the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bUpdateService = true;
            if ("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. && binds tighter than
                // ||, so the service is skipped when it is absent, or when it holds a different
                // playlist; a service with no playlist, or with this one, is updated.
                if (Audio605660.this.audioService == null
                    || Audio605660.this.audioService.getPlaylist() != null
                    && !Audio605660.this.audioService.getPlaylist().isSameAs(Audio605660.this.playlist)) {
                    bUpdateService = false;
                }
                // The modes are read before the playlist is replaced, so a playlist-based fallback
                // would still see the old list.
                Playlist.RepeatMode repeatMode = Audio605660.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio605660.this.getShuffleMode();
                // The manager hands the loaded object over through its static getter; nothing
                // happens if it is null.
                Playlist loadedPlaylist = Audio605660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio605660.this.playlist = loadedPlaylist;
                    Audio605660.this.playlist.repeatMode = repeatMode;
                    Audio605660.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may keep the service's current track on the new list
                    // before the service receives it.
                    Audio605660.this.syncServicePlaylist(Audio605660.this.playlist);
                    Audio605660.this.refreshList();
                    Audio605660.this.updateModeIndicators();
                    // Written back, so the saved file carries the stored modes and the service
                    // state just copied in.
                    Audio605660.this.savePlaylist();
                    // bUpdateService is true only with a service present, so audioService is
                    // non-null here.
                    if (bUpdateService) {
                        Audio605660.this.audioService.setPlaylist(Audio605660.this.playlist);
                        Audio605660.this.audioService.playerType = 0;
                    }
                    Audio605660.this.refreshPlayerUi();
                    if (Audio605660.this.audioService != null && Audio605660.this.isCurrentPlaylistPlaying()
                        && Audio605660.this.audioService.getState() == AudioService.State.Paused) {
                        Audio605660.this.startTimeBlink();
                    }
                }
                return;
            }
            // Nothing was saved, or it could not be read, so the playlist is built again through
            // expansion.
            if ("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio605660.this.expandPlaylist();
                return;
            }
            // Same installation as LOADED, without the save (the expansion saves it) and without a
            // control bar refresh; the spinner stops either way.
            if ("com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio605660.this.audioService == null
                    || Audio605660.this.audioService.getPlaylist() != null
                    && !Audio605660.this.audioService.getPlaylist().isSameAs(Audio605660.this.playlist)) {
                    bUpdateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio605660.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio605660.this.getShuffleMode();
                Playlist expandedPlaylist = Audio605660_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio605660.this.playlist = expandedPlaylist;
                    Audio605660.this.playlist.repeatMode = repeatMode;
                    Audio605660.this.playlist.shuffleMode = shuffleMode;
                    Audio605660.this.syncServicePlaylist(Audio605660.this.playlist);
                    Audio605660.this.refreshList();
                    Audio605660.this.updateModeIndicators();
                    if (bUpdateService) {
                        Audio605660.this.audioService.setPlaylist(Audio605660.this.playlist);
                        Audio605660.this.audioService.playerType = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                Audio605660.this.stopRefreshProgress();
                return;
            }
            // The first test is implied by the second, so this only matches the ERROR action.
            if (!"com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvezo.iza.Audio605660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // ExpandStatus.valueOf throws for a status name it does not know. Only
                    // ERROR_EXPANDING affects this screen.
                    ExpandStatus status = ExpandStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio605660.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts, ignoring all of them unless the service holds this screen's
     * playlist. State changes update the buttons, the blink and the list, position changes move
     * the seek bar, now-playing text goes to the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist would otherwise overwrite this screen's controls.
            if (!Audio605660.this.isCurrentPlaylistPlaying()) {
                return;
            }
            // valueOf throws if the state extra is missing or not an AudioService.State name.
            if ("com.dorvezo.iza.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.dorvezo.iza.extra.STATE");
                intent.getIntExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateExtra)) {
                    // Preparing: shows the new title and the pause button and zeroes progress
                    // before the new track's position is known.
                    case Preparing:
                        if (Audio605660.this.audioService != null) {
                            Audio605660.this.setTitleText(Audio605660.this.audioService.getNowPlayingText());
                        }
                        Audio605660.this.updatePlayPauseButtons(true);
                        Audio605660.this.stopTimeBlink();
                        if (Audio605660.this.seekBar != null) {
                            Audio605660.this.seekBar.setProgress(0);
                        }
                        Audio605660.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress is reset and a real title is blanked; the no_track text is
                    // left as it is.
                    case Stopped:
                        Audio605660.this.resetProgress();
                        Audio605660.this.updatePlayPauseButtons(false);
                        Audio605660.this.stopTimeBlink();
                        if (Audio605660.this.statusText != null
                            && !Audio605660.this.statusText.equals(Audio605660.this.getString(R.string.no_track))) {
                            Audio605660.this.setTitleText("");
                        }
                        break;
                    // Playing: a full refresh sets the new duration and restarts the
                    // once-per-second progress updater.
                    case Playing:
                        Audio605660.this.refreshPlayerUi();
                        Audio605660.this.updatePlayPauseButtons(true);
                        Audio605660.this.stopTimeBlink();
                        break;
                    // Paused: shows the play button and blinks the time label; the progress
                    // updater stops on its own.
                    case Paused:
                        Audio605660.this.updatePlayPauseButtons(false);
                        Audio605660.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play markers follow.
                RecyclerView.Adapter adapter = Audio605660.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and the label to the position the service reports, or to 0 if the
            // extra is missing.
            if ("com.dorvezo.iza.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio605660.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvezo.iza.extra.SEEK_POSITION", 0);
                    Audio605660.this.seekBar.setProgress(seekPosition);
                    Audio605660.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            // Empty or missing text shows no_track. A non-empty text is blanked while the service
            // is stopped and the title holds a real name, the same rule the Stopped state uses.
            if ("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvezo.iza.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio605660.this.audioService != null && Audio605660.this.audioService.getState() == AudioService.State.Stopped
                        && Audio605660.this.statusText != null
                        && !Audio605660.this.statusText.equals(Audio605660.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // No text at all falls back to the no_track string.
                    nowPlayingText = Audio605660.this.getString(R.string.no_track);
                }
                Audio605660.this.setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is excluded and ERROR required, so only ERROR gets here; a null
            // message leaves the title alone.
            if (!"com.dorvezo.iza.broadcast.TRACK_CHANGED".equals(action)
                && "com.dorvezo.iza.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvezo.iza.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio605660.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background loop reads the activity's playlist and both services
         * through it.
         */
        Audio605660 activity;

        /**
         * Returns whether any cache entry changed, so onPostExecute redraws the list only when
         * needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs a playlist and a bound cache service; otherwise nothing is checked and the
            // result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPrefs.isStorageReady();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();
                // With a service, play states are also corrected; without one, only the saved and
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    // The current item counts only if the service holds this playlist; otherwise
                    // AudioItem.none() takes its place for the comparisons.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved entry whose file is gone, or whose storage is
                                // unavailable, loses its saved flag.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry is marked saved when its file exists, or
                                    // set back to NONE when it does not; both count as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Downloads queued earlier are started again when downloads are
                                // allowed, but only for downloadable non-stream items.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is in any other
                            // state.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, so this entry is left unchanged
                                    // and the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.Status.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled. Example: a DOWNLOADED
                    // entry whose file exists becomes saved, and one whose file is missing goes
                    // back to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved entry with its file present is skipped; any other saved
                                // entry loses the flag.
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries that are neither saved nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread, so the adapter can be notified directly.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
