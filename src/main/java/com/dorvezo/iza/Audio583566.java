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

/**
 * Screen that lists one playlist and drives the shared AudioService. This activity keeps its own
 * Playlist instance and hands it to the service only on an explicit play, or when the service
 * holds no playlist. Controls and broadcasts react only while the service holds a playlist that
 * isSameAs this one.
 */
public class Audio583566 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the sound request that is still held in permissionRequestCode and soundSlot.
     */
    static private final int REQUEST_ACTION_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog: DIALOG_TRACK_INFO shows the collected details, and
     * DIALOG_TRACK_INFO_WAIT is the progress dialog whose onPrepareDialog starts the fetch for
     * pendingItem.
     */
    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_TRACK_INFO_WAIT = 3;
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent can be reached.
     */
    private static AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing, so it
     * can be saved in instance state and compared with the no_track string before overwriting.
     */
    private String statusText;
    /**
     * Taken from the LocalBinder in playerConnection and cleared in onDestroy; almost every
     * control path tests it for null before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null the context-menu download and delete entries fall
     * back to starting AudioCacheService with action intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so the background pass
     * never outlives the binding it reads from.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated fresh by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog sections, filled by fillShoutcastInfo or the track-info callbacks
     * and saved across recreation; a null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it must be set before
     * showDialog(DIALOG_TRACK_INFO_WAIT), because onPrepareDialog reads it, and it is cleared when
     * the fetch completes or the wait dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled when the wait dialog is cancelled or the activity is destroyed.
     */
    InfoTask infoTask;
    /**
     * URI of the last stream whose info fetch failed, so isNewBadHtml returns false for it and the
     * dialog opens with empty info without a network call; volatile makes a write from a fetch
     * callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe an expandable playlist; then the playlist comes from
     * manager loads or expansions, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or populateList that has both a playlist and a
     * service starts track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean inRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; refreshSpinning remembers that the
     * spinner should start once it does, and needRefreshAction decides whether the refresh item
     * stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen; its OK and cancel handlers clear it,
     * onPrepareDialog fills the view only when it is set, and a restore with it set asks for a
     * playlist load with zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list; onServiceConnected may replace it with the service's instance, and
     * PlaylistManagerReceiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheBinding serviceHandle;
    /**
     * Cached views are looked up lazily; onStop and playTrack clear some of them so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app label resource used in share text.
     */
    int appLabelRes = -1;
    /**
     * permissionRequestCode holds 1, 2 or 3 for ringtone, notification or alarm and soundSlot the
     * row position; both survive the permission dialogs and the settings screen and go back to -1
     * after each outcome.
     */
    private int permissionRequestCode = -1;
    private int soundSlot = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the existing toast
     * rather than creating another.
     */
    private Toast toast = null;
    // Toolbar theme color
    private int accentColor = -536870913;
    /**
     * Starts equal to accentColor in applyThemeColors and is adjusted by ThemeUtils.iconColorFor
     * when a toolbar theme exists; the shuffle and repeat indicators use it in their inactive
     * state.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindRequested stops onStart and playTrack
     * from binding a second time before that callback arrives, and onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu sound and share entries and the share item in the options
     * menu; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next Blinker tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none; consumed by onServiceConnected or
     * populateList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects to AudioService, then reconciles the activity's playlist with the one the service
     * already holds and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder; the checks below still test audioService for
            // null before using it.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, time and buttons before reconciliation so the screen reflects
            // whatever the service is already doing.
            updateControls();

            // A paused service on this playlist makes the current-time text blink right away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
                startBlink();

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one is adopted so both share one
                // instance and one current index; a null or empty service list is given this one
                // instead; any other list is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);
                }

                // An explicit track index wins over the generic autoplay flag, and both are
                // cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and starts CacheSyncTask once the cache files are in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file, then merges this screen's cache file into it, before
            // CacheSyncTask reads item states.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio583566_cache.dat");
            (syncTask = new CacheSyncTask()).execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; startBlink runs it for
     * the paused state and resetBlink stops it and leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, writes it to the seek bar and time text, and reposts itself
     * after 1000 ms while the service is playing; a null service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int pos = audioService.getPosition();
            // A position of -1 means the service has none to report, so the time text shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the share sentence for one item: the title, then artist, album and year in
     * parentheses, then the URI when it is public. Example: title "Intro", no artist, album
     * "Live", year "2001" gives "Intro (Live, 2001)". A missing title falls back to the URI alone,
     * or to an empty string, without the extra details; the result is always wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    title = item.uri;
                else
                    title = trackText;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present are joined, with ", " between them.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasPublicUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            trackText = title;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request, then either asks for storage permission or, when it is already granted,
     * calls setAsSound for code 1, 2 or 3 right away. A rationale dialog sits in front of the
     * request when Android asks for one; its cancel and negative paths reset the stored fields. A
     * granted request finishes in onRequestPermissionsResult, which reads soundSlot.
     */
    private void requestSoundPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        soundSlot = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If an explanation is needed, display it in a dialog, then re-request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        soundSlot = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which still holds requestCode
                                        // because nothing resets it while the dialog is open.
                                        ActivityCompat.requestPermissions(
                                                Audio583566.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        soundSlot = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                soundSlot = -1;
                            }
                        });
                return;
            }
            // No rationale needed; the result arrives in onRequestPermissionsResult with the same
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate case, since no permission callback will follow.
        permissionRequestCode = -1;
        soundSlot = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file with the given max age; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMs) {
        Intent loadIntent = new Intent("com.dorvezo.iza.Audio583566.PlaylistManager.action.LOAD", null,
                this, Audio583566_PlaylistManager.class);
        loadIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583566_playlist.json");
        loadIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a stream. With info present and a song title "X", the title
     * becomes the item title, two line separators and "X"; the Shoutcast section lists status,
     * listeners, peak, max and bitrate. Artist, album and year are cleared so their sections stay
     * hidden.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastDescription;
        // Compared by reference, so only null or the exact instance that empty() returns takes the
        // plain branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String ls = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + ls + ls + info.getSongTitle() : item.title;
            shoutcastDescription = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + ls + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + ls + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + ls + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + ls + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }
        trackInfoShoutcast = shoutcastDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears infoTask and pendingItem before posting, then on uiHandler's thread swaps the wait
     * dialog for the info dialog with the scroll reset to the top.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses iconColor; SHUFFLE keeps the drawable and
     * tints it accentColor; any other mode resets to the plain look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each when turning shuffle
     * on, then updates the indicator and stores the mode name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service list with the same content as this one is not shuffled a second time; only
            // a differing list gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sameContent(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // Store in preferences
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        // The options menu passes null, so switching modes there shows no toast.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, updates the indicator and stores the mode
     * name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Store in preferences
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows exactly one of play or pause. playing counts only when the service holds this
     * playlist, so audio from another playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the service resolves for the name. CacheSyncTask calls this off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the last failed one; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null || uri.equals(lastBadHtml))
            return false;
        return true;
    }

    /**
     * Shows the write-settings explanation; OK opens the system screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel and negative clear the
     * stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        soundSlot = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                soundSlot = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvezo.iza"));
                                startActivityForResult(intent,
                                        REQUEST_ACTION_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                permissionRequestCode = -1;
                                soundSlot = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        soundSlot = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. Example: the
     * service list differs in content but isSameAs the loaded one, and its index 3 no longer
     * matches the playing item; the item is then looked up in the loaded list by identity and then
     * by URI, say at 4, and the loaded list's index becomes 4.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService == null || loaded == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // playlist is the loaded list here (the receiver sets it first), so this compares the
            // service list with the new content.
            if (!servicePlaylist.sameContent(playlist)) {
                // Playlists are different; only continue if the queue is the new playlist
                if (!servicePlaylist.isSameAs(loaded))
                    return;
                int i = servicePlaylist.getCurrentIndex();
                if (i == -1
                        || !AudioItem.sameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        i = loaded.indexOf(currentTrack);
                        if (i == -1)
                            // Track not found, look it up by URI
                            i = loaded.indexOfUri(currentTrack.uri);
                    } else {
                        i = -1;
                    }
                }
                if (loaded.isValidIndex(i))
                    loaded.setCurrentIndex(i);
            }
            // The loaded list takes the service's player state whenever the service had a list.
            loaded.playerState = audioService.getState();
        }
        audioService.setPlaylist(loaded);
        audioService.playerType = 0;
    }

    /**
     * Empty or null messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the accent from the toolbar theme; any other value, such as the muted swatch
     * from onToolbarSwatchReady, is used directly. The icon color follows the accent unless the
     * toolbar theme supplies one, and both are then applied to the player controls.
     */
    private void applyThemeColors(int requestedColor) {
        // Set accent and icon colors
        if (requestedColor == -1) {
            // Get accent color from toolbar theme
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                requestedColor = ThemeUtils.accentColorFor(ThemeUtils.resolveTheme(this,
                        toolbarThemeAttr));
                accentColor = requestedColor;
            }
        } else {
            accentColor = requestedColor;
        }

        iconColor = accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            iconColor = ThemeUtils.iconColorFor(ThemeUtils.resolveTheme(this,
                    toolbarThemeAttr), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without telephony can still set notification and alarm sounds; only the ringtone
        // type is refused.
        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dorvezo.iza.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dorvezo.iza.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(string);
    }

    /**
     * Sets the local current index first, then asks the adapter for the item; with no adapter or
     * item it stops there with the index already moved. With a service it hands over this
     * playlist, starts playback at index i through startService, and binds if not yet bound so
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        RecyclerView.Adapter adapter = recyclerView
                .getAdapter();
        AudioItem item = adapter == null ? null
                : ((PlaylistAdapter) adapter)
                .getItem(i);
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(string);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        String typePart = "Audio".toLowerCase();
        return typePart + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for other
     * values; this class passes only the ringtone, notification and alarm types.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is set even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Registers a new expander with the fixed id used in onCreate and the current modes as the
     * manager's current playlist, then asks the manager to expand it from the track arrays and
     * save the JSON afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dorvezo.iza.Audio583566.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio583566_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio583566/playlist_0";
        pe.expandType = Playlist.ExpandType.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        Audio583566_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio583566_track_files);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio583566_track_titles);
        expandIntent
                .putExtra(
                        "com.dorvezo.iza.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio583566_track_descriptions);
        expandIntent
                .putExtra(
                        "com.dorvezo.iza.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio583566_track_types);
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583566_playlist.json");
        expandIntent.putExtra("com.dorvezo.iza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll, then runs
     * pending autoplay only when the service is stopped or paused on another playlist, so a track
     * already running on this list is not restarted.
     */
    private void populateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio583566));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean isPlayingSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingSelectedPlaylist))
                playTrack(autoPlayTrack);
            // The explicit index is dropped even when nothing was played.
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending)
                return;
            boolean isPlayingSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingSelectedPlaylist))
                playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences, not the per-activity ones that restoreListScroll and saveListScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvezo.iza.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; readSavedRepeatMode already defaults to OFF for a missing key, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
        return pref != null ? Playlist.RepeatMode.valueOf(pref
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        return pref != null ? Playlist.ShuffleMode.valueOf(pref
                .getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index when a playlist exists.
     */
    private void saveListScroll() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref == null)
            return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Tests only that the service's playlist isSameAs this one, not that audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 settings writes need no grant, so true; from API 23 Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean rc;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            rc = true;
        else
            rc = Settings.System.canWrite(this);
        return rc;
    }

    /**
     * Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered in refreshSpinning for
     * onCreateOptionsMenu; with it, the progress layout becomes the item's action view.
     */
    private void startRefreshAnimation() {
        // Remember to start the animation once the menu item exists
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar each call. When the service holds this playlist and is prepared, it
     * sets max and position from the service, fills the title only if it is unset or shows
     * no_track, and starts the progress poll while playing. Otherwise every control returns to the
     * idle state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            boolean started = audioService.isPrepared();
            if (started) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int length = audioService.getDuration();
                setTotalTimeText(length != -1 ? TimeFormat
                        .format(length) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);
            // User drags seek only while the service still holds this playlist; the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (!fromUser)
                        return;
                    if (audioService == null)
                        return;
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers this playlist as the manager's current one, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvezo.iza.Audio583566.PlaylistManager.action.SAVE",
                null,
                this, Audio583566_PlaylistManager.class);
        intent.putExtra("com.dorvezo.iza.PlaylistManager.extra.FILENAME", "Audio583566_playlist.json");
        Audio583566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until currentTimeView has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int i) {
        // Negative positions are ignored.
        if (i < 0)
            return;
        playTrack(i);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position that onContextItemSelected reads back. A null item
     * still gets the sound and share entries but no info entry, and the ringtone entry also needs
     * a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(Menu.FIRST, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (notificationSoundEnabled)
                menu.add(Menu.FIRST + 2, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.FIRST + 3, position, Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio583566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the grant is now present and a request is stored,
     * requestSoundPermission continues with the storage check; otherwise the stored request is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && soundSlot != -1)
                    requestSoundPermission(permissionRequestCode, soundSlot);
            } else {
                permissionRequestCode = -1;
                soundSlot = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service, replacing what it held, and plays the current index
     * (0 with no playlist). Pause and stop act on the service whatever it holds. Previous and next
     * go to the service when it holds this playlist, else move only the local index and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
            intent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(serviceIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(serviceIntent);
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
    }

    /**
     * The group id selects the action and the item id is the row position. Groups 6 and
     * FIRST..FIRST+3 match the entries added in onCreateTrackContextMenu. Unknown groups, and id -1, go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Item id holds the track position
        final int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        AudioItem item;
        switch (group) {
            case 6:
                if (playlist == null)
                    break;
                item = playlist.getItem(position);
                if (item == null)
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog for the wait
                // dialog reads it to start the fetch.
                pendingItem = item;
                showDialog(DIALOG_TRACK_INFO_WAIT);
                break;
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    // Each sound entry goes through the write-settings grant first when it is
                    // missing, carrying code 1, 2 or 3 and the row.
                    if (canWriteSettings())
                        requestSoundPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case Menu.FIRST + 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case Menu.FIRST + 3:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // describeTrack always wraps its text in listening_to, so the app-name
                            // fallback below covers only an empty result from that format.
                            String msg = describeTrack(item);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppUtils.getName(
                                        this, appLabelRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent
                                    .putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11:
                // Download the item, then play it
                if (playlist == null)
                    break;
                item = playlist.getItem(position);
                // Non-downloadable items and live streams get no download.
                if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                    break;
                // The play request is wrapped in a PendingIntent that the cache download is given
                // with autoplay on. It carries the playlist id, manager prefix and a load
                // PendingIntent rather than the Playlist object. The two PendingIntents get
                // separate request codes from RequestCodeGenerator.next().
                int requestCode = RequestCodeGenerator.next();
                Playlist current = playlist;
                String trackTitle = item.title;
                Intent playIntent = new Intent("com.dorvezo.iza.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.dorvezo.iza.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
                if (current != null)
                    playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_ID", current.id);
                playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio583566_PlaylistManager.getPrefsName());
                if (trackTitle != null && !trackTitle.isEmpty())
                    playIntent.putExtra("com.dorvezo.iza.extra.TITLE", trackTitle);
                Intent loadIntent = Audio583566_PlaylistManager.createLoadIntent(this,
                        "Audio583566_playlist.json");
                playIntent.putExtra("com.dorvezo.iza.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                // The play PendingIntent is what the cache service runs when the download finishes
                // with autoplay on.
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise the DOWNLOAD intent carries
                // the same PendingIntent and the AUTOPLAY flag.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.dorvezo.iza.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dorvezo.iza.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.dorvezo.iza.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dorvezo.iza.extra.AUTOPLAY_INTENT",
                            playPendingIntent);
                    startService(downloadIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (playlist == null)
                    break;
                item = playlist.getItem(position);

                if (item == null)
                    break;

                if (!item.isDownloadable() || item.type.isLiveStream())
                {
                    // Item has no URI or this is a streaming item
                    break;
                }

                // Same download without autoplay; the bound service uses its default download
                // path.
                if (audioCacheService == null) {
                    Intent downloadIntent = new Intent(
                            "com.dorvezo.iza.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dorvezo.iza.extra.FROM_URI",
                            item.uri);
                    downloadIntent.putExtra(
                            "com.dorvezo.iza.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                } else
                    audioCacheService.downloadDefault(item.uri);
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist == null || audioCacheService == null)
                    break;
                item = playlist.getItem(position);

                if (item == null)
                    break;

                audioCacheService.cancelDownload(item.uri);
                break;
            case 14:
            // Both groups play the row.
            case 15:
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service holds this playlist and the row is its
                // current track.
                if (audioService == null || playlist == null)
                    break;
                boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                if (!sameList)
                    break;
                if (!playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 0;
                audioService.setAutoplay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
                break;
            case 17:
                // Stop has the same guard as pause: this playlist in the service and this row
                // current.
                if (audioService == null || playlist == null)
                    break;
                sameList = (playlist
                        .isSameAs(audioService.getPlaylist()));
                if (!sameList)
                    break;
                if (!playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 0;
                audioService.setAutoplay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
                break;
            case 18:
                // Reset the saved playback position of the item
                if (audioService == null || playlist == null)
                    break;
                // For the current row of this playlist the service also seeks to 0; in both
                // branches the cache entry's size goes to 0 when the cache service is bound, and
                // the rows redraw only if something changed.
                boolean update = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    update = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        update = true;
                    }
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound service or a DELETE intent when
                // unbound.
                if (playlist == null)
                    break;
                item = playlist.getItem(position);

                if (item == null)
                    break;

                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent(
                            "com.dorvezo.iza.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.dorvezo.iza.extra.FROM_URI",
                            item.uri);
                    startService(deleteIntent);
                } else
                    audioCacheService.deleteCachedFile(item.uri);
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        // Obtained here because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoreShowingTrackInfo = false;

        setToolbarTitle(R.string.Audio583566_activity_title);
        // Inflates the player controls into the stub; NO_ID lets the inflated layout keep its own
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // Assumes the layout has the recycler; later code dereferences recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = AppUtils.getLabelRes(this);

        // Restores the dialog, title and refresh state saved by onSaveInstanceState; a restored
        // pendingItem marks that the info dialog was still being fetched.
        if (savedInstanceSate != null) {
            showingTrackInfo = savedInstanceSate
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceSate.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceSate.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoreShowingTrackInfo = true;
            trackInfoTitle = savedInstanceSate
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceSate
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceSate
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceSate
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceSate
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceSate
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceSate.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceSate.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceSate
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceSate
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceSate
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the starting intent has no "AutoPlayTrack" extra.
            autoPlayTrack = startingIntent.getIntExtra(
                    "AutoPlayTrack", -1);
            startingIntent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading: an expandable playlist is loaded from its JSON
        // file with a one-day max age, or zero when the info dialog is involved; otherwise the
        // playlist is built from the resource arrays and listed right away. When a load is already
        // running, its broadcast supplies the playlist after onStart registers the receiver.
        if (!Audio583566_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio583566_track_types,
                    R.array.Audio583566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoreShowingTrackInfo)
                    maxPlaylistAgeMs = 0L;
                startPlaylistLoad(maxPlaylistAgeMs);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
                        this);
                pe.id = "Audio583566/playlist_0";
                pe = pe
                        .withTracks(this, R.array.Audio583566_track_files,
                                R.array.Audio583566_track_titles,
                                R.array.Audio583566_track_descriptions,
                                R.array.Audio583566_track_types);

                pe.expandType = Playlist.ExpandType.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.activityClassName = getClass().getName();
                playlist = pe.build();
                populateList();
            }
        } else {
            // A fresh start while loading still needs the expandable flag, which a restore already
            // brought back.
            if (savedInstanceSate == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio583566_track_types,
                        R.array.Audio583566_track_files);
                if (playlistExpandable)
                    needRefreshAction = true;
            }
            if (Audio583566_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled)
            menu.removeItem(R.id.share);
        else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                if (audioService == null
                        || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        msg = describeTrack(playlist.getCurrentItem());
                } else {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, track);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getName(
                            this, appLabelRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                rc = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                rc = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                rc = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                rc = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                rc = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
        }
        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position so a later populateList returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        inRetain = false;
    }

    /**
     * The info dialog shows each of artist, album, year, Shoutcast and description with its
     * heading and line when the value is non-empty and hides all three otherwise. The wait dialog
     * starts the matching fetch for pendingItem, or posts a toast and removes itself when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                View v = null;
                if (!showingTrackInfo || (v = trackInfoView) == null)
                    break;
                TextView tv = (TextView) v.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View heading = v.findViewById(R.id.artist_heading);
                View line = v.findViewById(R.id.artist_line);
                tv = (TextView) v.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = v.findViewById(R.id.album_heading);
                line = v.findViewById(R.id.album_line);
                tv = (TextView) v.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = v.findViewById(R.id.year_heading);
                line = v.findViewById(R.id.year_line);
                tv = (TextView) v.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = v.findViewById(R.id.shoutcast_heading);
                line = v.findViewById(R.id.shoutcast_line);
                tv = (TextView) v.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = v.findViewById(R.id.description_heading);
                line = v.findViewById(R.id.description_line);
                tv = (TextView) v.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                    // Posting the scroll lets it run after the dialog lays out, restoring the
                    // offset saved across recreation.
                    final ScrollView scrollView = (ScrollView) v
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                break;

            case DIALOG_TRACK_INFO_WAIT: {
                // Captured as final so the callbacks keep the item after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that failed last time opens with empty info and no network
                        // call.
                        if (!isNewBadHtml(item.uri)) {
                            showShoutcastInfo(item, ShoutcastInfo.empty());
                            break;
                        }
                        pendingItem = item;

                        ShoutcastFetchTask.Listener fetcher = new ShoutcastFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(
                                    ShoutcastInfo shoutcastInfo) {
                                // A fetch that read nothing records the URL, so the next request
                                // for it skips the network.
                                if (shoutcastInfo == null)
                                    lastBadHtml = item.uri;
                                // Called with null too; fillShoutcastInfo then shows only the
                                // plain title and description.
                                showShoutcastInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error codes -3 and -1 store the URL in lastBadHtml; other
                                // errors are ignored here.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }
                        };
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(
                                fetcher);
                        infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        pendingItem = item;
                        // Posts to uiHandler, then swaps the wait dialog for the info dialog; a
                        // null result falls back to the item's own title with empty tags, and a
                        // blank loaded title also falls back to the item title.
                        LoadCallback fetcher = new LoadCallback() {

                            @Override
                            public void onTrackInfoLoaded(
                                    final TrackInfo audioInfo) {
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            if (audioInfo != null) {
                                                trackInfoTitle = audioInfo.title != null
                                                        && audioInfo.title.length() > 0
                                                        ? audioInfo.title : item.title;
                                                trackInfoAlbum = audioInfo.album;
                                                trackInfoArtist = audioInfo.artist;
                                                trackInfoYear = audioInfo.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                        if (item.isAsset()) {
                            // Local resource
                            AssetInfoTask assetTask = new AssetInfoTask(fetcher);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String rootPath = playlist.folder;
                                if (rootPath != null && !"".equals(rootPath))
                                    path = rootPath + "/" + path;

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(
                                        path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // On failure the dialog still opens, with the item's title and
                                // description only.
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        } else {
                            // Remote item, read its info from the stream
                            StreamInfoFetchTask streamTask = new StreamInfoFetchTask(
                                    fetcher);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                                Toast.makeText(Audio583566.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                        });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selectItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? shuffleMenu
                        .findItem(R.id.shuffle_mode_off)
                        : shuffleMenu
                                .findItem(R.id.shuffle_mode_on);
                if (selectItem != null)
                    selectItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu
                .findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem selectItem = repeatMenu.findItem(id);
                if (selectItem != null)
                    selectItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(soundSlot, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(soundSlot,
                            RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(soundSlot, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        soundSlot = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            ExpandStatus expandStatus = Audio583566_PlaylistManager
                    .getStatus(this);
            if (expandStatus == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == ExpandStatus.SAVED) {
                long maxPlaylistAgeMs = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxPlaylistAgeMs);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvezo.iza.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.iza.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.iza.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.iza.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.iza.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio583566_PlaylistManager.isSaving(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        unbindService(cacheConnection);

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != 0xffffffff) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.iza.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvezo.iza.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needRestartPlayer = false;
                // Decided before playlist is replaced, because it compares the service list with
                // the old playlist; a service holding no list also qualifies.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        needRestartPlayer = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio583566_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    updateModeIndicators();
                    savePlaylist();
                    if (needRestartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // A paused service on the new list makes the time text blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                        startBlink();
                }
            } else if ("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestartPlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        needRestartPlayer = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio583566_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    updateModeIndicators();
                    if (needRestartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvezo.iza.Audio583566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent
                        .getStringExtra("com.dorvezo.iza.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not an
                    // ExpandStatus constant.
                    ExpandStatus status = ExpandStatus
                            .valueOf(playlistStatusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
     * buttons, title, blink and seek bar per state and redraws the rows; POSITION_CHANGED moves
     * the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dorvezo.iza.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.dorvezo.iza.extra.STATE");
                intent.getIntExtra("com.dorvezo.iza.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no State constant.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped: // Reset play/stop buttons
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked when playback stops; the no_track text is left
                        // as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused: // make blink
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dorvezo.iza.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dorvezo.iza.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.dorvezo.iza.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.dorvezo.iza.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a stopped service blanks a real title instead of
                // showing new text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.dorvezo.iza.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.dorvezo.iza.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.dorvezo.iza.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = NetworkPrefs.isStorageReady();
                boolean canDownload = NetworkPrefs.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist in the service, a placeholder from AudioItem.none() is
                    // compared against each row.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A saved entry loses its flag when storage is not ready or its file
                            // is gone; a DOWNLOADED but unsaved entry is flagged when the file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.saved) {
                                if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageReady && cachedFileExists(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries start downloading only when NetworkPrefs allow it,
                            // and never for live streams or items that cannot be downloaded. A
                            // PLAYING or STREAMING status left on a row that is no longer current
                            // is turned into STOPPED.
                            if (canDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.downloadDefault(item.uri);
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && isCurrent) {
                            CacheItem.Status newStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    newStatus = CacheItem.Status.STREAMING;
                                else
                                    newStatus = CacheItem.Status.PLAYING;
                            } else {
                                // A current row that is neither playing nor paused keeps its
                                // status.
                                if (!audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!audioCacheService.hasItem(uri))
                            continue;
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.saved) {
                            if (storageReady && cachedFileExists(cacheItem.fileName))
                                continue;
                            audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if (storageReady && cachedFileExists(cacheItem.fileName))
                                audioCacheService.setItemFlag(uri, true);
                            else
                                audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
