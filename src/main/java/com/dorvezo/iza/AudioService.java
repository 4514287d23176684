/*
 * Playback engine run on the main thread: onStartCommand dispatches requests, play(Intent) plays
 * at once or parks the request until a playlist manager reports a load, and play(int) resumes a
 * paused track or builds a fresh MediaPlayer in startTrack. MediaPlayer callbacks drive the rest:
 * preparation starts playback and the notification, completion asks the playlist for the next
 * track, and errors stop the service and broadcast an error text. setState is the one path for
 * state changes, keeping the field, the playlist's copy and the broadcast in step. Static
 * callbacks reach the running instance and post their work to its handler.
 */
package com.dorvezo.iza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist, shared with the screens (getPlaylist returns the very object
 * given to setPlaylist, and the service moves its cursor). Requests arrive as started intents
 * (PLAY with a track index, PAUSE, STOP, NEXT, PREVIOUS); screens bind only to read the state.
 * Every state change is sent as a local STATE_CHANGED broadcast and copied into the playlist's
 * playerState. Assets play from the APK, downloaded tracks from the cache file, anything else is
 * streamed from its URL. The service stays in the foreground from the start of playback until it
 * stops.
 */
public class AudioService extends Service {
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION = "com.dorvezo.iza.audio.action.";
    private static final String EXTRA = "com.dorvezo.iza.extra.";
    private static final String BROADCAST = "com.dorvezo.iza.broadcast.";

    /**
     * The running instance, for the playlist managers' static notifications.
     */
    private static volatile AudioService instance;

    /**
     * Written by the screens, echoed as PLAYER_TYPE in STATE_CHANGED.
     */
    public int playerType;

    /**
     * Main-looper handler that moves the playlist managers' callbacks onto the thread that owns
     * the player and the pending fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile State state = State.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /** A PAUSE that came while the track was still preparing; the track then waits paused. */
    private boolean pauseWhenPrepared;
    private String nowPlayingText = "";

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager has
     * loaded it. autoplay says whether it may still start; setAutoplay(false) drops it.
     */
    private boolean autoplay;
    private String pendingId, pendingTitle;
    private int pendingIndex;
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A report arriving after the request was served or dropped is ignored.
            if (!autoplay)
                return;
            // Read before setAutoplay(false), which clears pendingTitle.
            String title = pendingTitle;
            // This also unregisters the receiver, so a failed load is reported once.
            setAutoplay(false);
            sendError(title);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; "audio_player" is the id startTrack's
        // notification uses, and low importance means no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        // Set last, once broadcastManager is ready, because the static callbacks post work that
        // uses it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the static playlist callbacks stop posting work to this instance.
        instance = null;
        // LocalBroadcastManager ignores unregistering a receiver it does not hold, so this works
        // when nothing waits.
        setAutoplay(false);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Binding only hands out the service; the intent's action is handled by onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true asks the system to call onRebind when clients bind again after all had unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Only PLAY changes playerType; without the extra the current value stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent);
        } else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            skip(true);
        else if (getPreviousAction().equals(action))
            skip(false);
        // If the process is killed the service is not recreated.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while a track is loaded in the player, so that its position and duration are known.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the current track comes from the network rather than the APK or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list by reference and gives it the player's state; a list it replaces shows as
     * stopped. Nothing starts playing.
     */
    public void setPlaylist(Playlist list) {
        Playlist old = playlist;
        if (old != null && old != list)
            old.playerState = State.Stopped;
        if (list != null)
            list.playerState = state;
        playlist = list;
    }

    /**
     * The track loaded in the player, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Empty when no track is loaded.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * false drops a play request that is waiting for its playlist to load.
     */
    public void setAutoplay(boolean on) {
        autoplay = on;
        if (!on) {
            pendingId = pendingTitle = null;
            broadcastManager.unregisterReceiver(loadFailedReceiver);
        }
    }

    /**
     * The repeat mode is the held playlist's, OFF without one. The end of the track reads it, so a
     * change applies to the current track at once.
     */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null && list.repeatMode != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null)
            list.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Milliseconds from the start of the loaded track, -1 with none.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the loaded track in milliseconds, -1 with none or for a live stream.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (!isPrepared())
            return;
        player.seekTo(millis);
        // The broadcast carries the requested position, not one read back from the player.
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }

    /**
     * Called by the playlist managers on their worker threads after a fresh load. A play request
     * that was waiting for this playlist now starts.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the check and the post use the same service even if the field
        // is cleared meanwhile.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(() -> {
            // Example: a PLAY for playlist "p2" sets pendingId to "p2"; loads of any other id pass
            // by, and the load of "p2" starts the parked track.
            if (service.autoplay && loaded.id != null && loaded.id.equals(service.pendingId)) {
                int index = service.pendingIndex;
                service.setAutoplay(false);
                // The playlist must be held before play(int), which reads the field.
                service.setPlaylist(loaded);
                service.play(index);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the list an expansion built. A
     * service holding the list from before the expansion takes the expanded one, its cursor on the
     * track loaded in the player. A play request waiting for that list is dropped, since its track
     * index refers to the tracks before expansion.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null)
            return;
        service.handler.post(() -> {
            if (expanded.isSameAs(service.playlist)) {
                // The cursor is placed on the loaded track before the list is handed over.
                expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                service.setPlaylist(expanded);
            }
            if (expanded.id != null && expanded.id.equals(service.pendingId))
                service.setAutoplay(false);
        });
    }

    /**
     * A PLAY naming a playlist the service does not hold sends the load request it carries and
     * waits for the load; a failed load is reported as an error.
     */
    private void play(Intent intent) {
        // A missing index is -1, which play(int) takes as the playlist's current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        Playlist list = playlist;
        // Any earlier parked request is dropped, so only the newest PLAY waits.
        setAutoplay(false);
        // && binds tighter than ||: play at once when no playlist is named, no load request is
        // given, or the named list is already held.
        if (id == null || load == null || list != null && id.equals(list.id)) {
            play(index);
            return;
        }
        autoplay = true;
        pendingId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without a prefix no failure is heard, and the request waits for a load or expansion of
        // its list or a later PLAY.
        if (prefix != null) {
            // Example: prefix "pm." listens for "pm.broadcast.PLAYLIST_NOT_LOADED" and
            // "pm.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load request counts at once as a failed load; onReceive does not read
            // its null intent.
            loadFailedReceiver.onReceive(this, null);
        }
    }

    /**
     * Index -1 means the playlist's current track, or the first. A track paused on resumes.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0)
            return;
        if (index == -1)
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        // An explicit index out of range is ignored without a message.
        if (!list.isValidIndex(index))
            return;
        AudioItem item = list.getItem(index);
        // The cursor moves before playback begins, so it points at the track even when preparing
        // fails.
        list.setCurrentIndex(index);
        // Only a paused same track resumes where it stopped; a same track that is playing or
        // preparing starts over through startTrack.
        if (state == State.Paused && AudioItem.sameTrack(item, currentItem)) {
            player.start();
            setState(State.Playing);
        } else
            startTrack(item, list.folder);
    }

    private void pause() {
        // Set only by a PAUSE during Preparing; a PAUSE in any other state clears it.
        pauseWhenPrepared = state == State.Preparing;
        // In Stopped, Preparing or Paused there is no running player to pause.
        if (state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
    }

    private void stop() {
        // The player is released and the text cleared before Stopped goes out; then the
        // notification is removed and the service asks to end, which takes effect once no screen
        // is bound.
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(State.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move the playlist's cursor as a user press does and play the track there.
     */
    private void skip(boolean forward) {
        Playlist list = playlist;
        // next and previous report whether the cursor moved; when it did not, nothing plays.
        if (list != null && (forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous()))
            play(list.getCurrentIndex());
    }

    /**
     * At the end of a track the playlist's cursor moves on as its modes say (the same track under
     * ONE_TRACK, wrapping round under ALL_TRACKS); playback stops after the last track.
     */
    private void onTrackEnd() {
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED))
            play(list.getCurrentIndex());
        else
            stop();
    }

    /**
     * The text is set before Preparing goes out, because the screens read it then.
     */
    private void startTrack(AudioItem item, String folder) {
        // The old player is released first so only one MediaPlayer exists at a time.
        releasePlayer();
        // A pause left from the previous track must not hold the new one.
        pauseWhenPrepared = false;
        currentItem = item;
        // A null or empty title shows the uri instead.
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(State.Preparing);
        // TRACK_CHANGED follows Preparing, so receivers see the new state and text when the track
        // changes.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        final MediaPlayer mp = new MediaPlayer();
        // Assigned before prepareAsync so pause, seek and release reach this player; the listeners
        // capture mp itself.
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(p -> {
            // The player is prepared but not started; a later PLAY of the same track resumes it
            // through play(int). The foreground notification is not posted on this path.
            if (pauseWhenPrepared) {
                setState(State.Paused);
                return;
            }
            mp.start();
            setState(State.Playing);
            // Posted on every start of a track with the same id, so the notification shows the
            // current title.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        });
        mp.setOnCompletionListener(p -> onTrackEnd());
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and move to the next track.
        mp.setOnErrorListener((p, what, extra) -> {
            fail();
            return true;
        });
        try {
            // Assets never use the cache; for other tracks a downloaded copy comes first.
            String cached = item.isAsset() ? null : cachedFile(item.uri);
            // Example: a REMOTE track with a saved file plays that file with streaming false;
            // without one it streams its URL with streaming true.
            streaming = !item.isAsset() && cached == null;
            if (item.isAsset()) {
                // Throws IOException when the asset is missing, which ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(assetPath(folder, item.uri));
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer holds its own reference once setDataSource returns, so the
                // descriptor can be closed here.
                fd.close();
            } else
                mp.setDataSource(streaming ? item.uri : cached);
            // Preparation runs off the main thread; the listeners above are called back on the
            // main looper, where this player was created.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The player stops first, then the error text follows, so the screens keep showing it.
     */
    private void fail() {
        // Read first because stop clears nowPlayingText.
        String title = nowPlayingText;
        stop();
        sendError(title);
    }

    private void sendError(String title) {
        // A null title is shown as empty text in the unable_to_play string.
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, title != null ? title : "")));
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The field is cleared before release, so nothing reaches a released player through it.
        player = null;
        streaming = false;
        if (mp != null)
            mp.release();
    }

    private void setState(State newState) {
        // The field is written before the broadcast, so receivers that query getState see the new
        // value.
        state = newState;
        Playlist list = playlist;
        if (list != null)
            list.playerState = newState;
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Asset paths are relative to the playlist folder; an empty folder uses the uri as it is.
     */
    static String assetPath(String folder, String uri) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /**
     * The downloaded copy of a track in the shared cache ("audio_cache.dat", which every screen
     * selects), or null when it has none.
     */
    static String cachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cache not yet loaded, or a track not marked saved, means no local copy.
        if (cache == null || !cache.isSaved(uri))
            return null;
        String path = cache.getPath(uri);
        // A saved entry whose file is gone from disk also gives null, so the track streams
        // instead.
        return new File(path).exists() ? path : null;
    }
}
