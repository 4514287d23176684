/*
 * Drives the Radio screen Audio583566, and the evening screen Audio583575 where needed, against
 * the AudioService that Host provides, then checks the service's state, positions and the
 * controls' labels. Each action is followed by Host.idle so the work it queues runs before the
 * asserts, and elapse advances the main looper's clock so tracks play on. The player shadow gives
 * every source a 4000 ms duration and no preparation delay unless a test overrides it, so
 * elapse(4100) always passes one track's end.
 */
package com.dorvezo.iza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback on the Radio screen, whose rows are a live stream (0), the asset chime.mp3
 * (1) and a remote file (2). Every track lasts 4 s in the host's player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Row 2's remote file, and also the key of its entry in the audio_cache.dat cache map.
     */
    private static final String NEWS = "http://media.example.com/audio/morning-news.mp3";
    private ActivityController<Audio583566> screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // MediaInfo(duration, preparation delay): 4000 ms long and prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Host.serveScreens();
        service = Host.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio583566.class).setup();
        Host.idle();
    }

    @After
    public void tearDown() {
        // Unregisters the cache map a test may have filled and resets DataSource, so state set by
        // one test does not reach the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private void play(int row) throws Exception {
        screen.get().onTrackSelected(row);
        Host.idle();
    }

    private void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        Host.idle();
    }

    private void elapse(int millis) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    private String shown(int id) {
        return ((TextView) screen.get().findViewById(R.id.music_controls).findViewById(id)).getText().toString();
    }

    private void context(int group, int row) throws Exception {
        // The item id carries the row and the group id the action, which is how the screen's
        // context-menu handler reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        Host.idle();
    }

    private boolean rowActivated(int row) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(row).itemView.isActivated();
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedRowPlays() throws Exception {
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        assertEquals("Station Chime", shown(R.id.track_title));
        // TimeFormat of the 4000 ms duration.
        assertEquals("0:04", shown(R.id.time_total));
        // Row 1 is an asset, so it plays from the APK instead of streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() throws Exception {
        // A 1000 ms preparation delay keeps row 2 in Preparing long enough to pause it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 1000));
        play(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        // 2000 ms passes the end of preparation, which must not start playback.
        elapse(2000);
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void pauseResumesWhereItStoppedAndStopUnloads() throws Exception {
        play(1);
        elapse(1500);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        elapse(1000);
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position instead of restarting.
        assertTrue(service.getPosition() >= position);
        ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        Host.idle();
        assertTrue(service.isStopped());
        // -1 means no track is loaded after stop.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() throws Exception {
        play(1);
        click(R.id.next);
        assertEquals(2, current());
        assertEquals(NEWS, service.getCurrentItem().uri);
        // Row 2 is remote and not cached, so it streams.
        assertTrue(service.isStreaming());
        click(R.id.prev);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
    }

    /** While the service plays the evening list, Prev and Next here only move this list's cursor. */
    @Test
    public void nextAndPreviousMoveOnlyTheRowsWhileAnotherListPlays() throws Exception {
        ActivityController<Audio583575> evening = Robolectric.buildActivity(Audio583575.class).setup();
        Host.idle();
        // The service now plays the evening list, not the Radio list this screen shows.
        evening.get().onTrackSelected(0);
        Host.idle();
        AudioItem playing = service.getCurrentItem();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        elapse(100);
        assertTrue(rowActivated(0));
        assertFalse(rowActivated(1));
        // Next and Prev on the Radio screen change neither the playing item nor the playback
        // state.
        assertEquals(playing, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void withoutRepeatTheListPlaysOnAndStopsAfterTheLast() throws Exception {
        play(1);
        // 4100 ms passes row 1's 4000 ms end, so play moves to row 2; the next end, after the last
        // row, stops without repeat.
        elapse(4100);
        assertEquals(2, current());
        assertTrue(service.isPlaying());
        elapse(4100);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllWrapsRound() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(2);
        elapse(4100);
        // Under ONE_TRACK the end of row 2 replays it.
        assertEquals(2, current());
        assertTrue(service.isPlaying());
        click(R.id.indicator_repeat);
        elapse(4100);
        // After the second click the end of row 2, the last row, wraps round to row 0.
        assertEquals(0, current());
        assertTrue(service.isPlaying());
    }

    /** With shuffle on the completions walk the shuffled order from the playing track: each row once, then stop. */
    @Test
    public void shuffledListPlaysOnInItsShuffledOrder() throws Exception {
        play(1);
        click(R.id.indicator_shuffle);
        // Starts from the playing row; each completion adds the next row of the shuffled order.
        Set<Integer> played = new HashSet<>(Set.of(current()));
        elapse(4100);
        played.add(current());
        elapse(4100);
        played.add(current());
        // Three distinct rows after two completions show each row played once; the third
        // completion ends the order and stops.
        assertEquals(Set.of(0, 1, 2), played);
        assertTrue(service.isPlaying());
        elapse(4100);
        assertTrue(service.isStopped());
    }

    /** Context groups 14 and 15 play the row; 16, 17 and 18 pause, stop and rewind only the row playing. */
    @Test
    public void contextItemsPlayPauseRewindAndStop() throws Exception {
        context(14, 1);
        assertTrue(service.isPlaying());
        elapse(1500);
        // Row 2 is not playing, so group 16 (pause) leaves row 1 playing.
        context(16, 2);
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A non-zero size on row 2's cache entry, so the rewind below can be seen to zero it.
        cache.setSize(NEWS, 9);
        context(18, 2);
        assertEquals(0, cache.getItem(NEWS).size);
        // Rewinding row 2 leaves the playing row 1's position where it was.
        assertTrue(service.getPosition() > 0);
        context(18, 1);
        assertEquals(0, service.getPosition());
        context(17, 1);
        assertTrue(service.isStopped());
    }

    /** The evening screen's time label blinks while paused and stands still while playing. */
    @Test
    public void eveningTimeBlinksOnlyWhilePaused() throws Exception {
        Audio583575 evening = Robolectric.buildActivity(Audio583575.class).setup().get();
        Host.idle();
        evening.onTrackSelected(0);
        Host.idle();
        View time = evening.findViewById(R.id.time_current);
        // Three 500 ms ticks while playing: the label never hides.
        assertEquals(Set.of(View.VISIBLE), blinks(time));
        evening.findViewById(R.id.pause).performClick();
        Host.idle();
        // While paused it is both shown and hidden within three ticks.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), blinks(time));
    }

    /** The label's visibilities over three blinker ticks. */
    private static Set<Integer> blinks(View time) {
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        return shown;
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        play(1);
        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        // fromUser true marks a drag, the case the listener turns into a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        Host.idle();
        assertEquals(2500, service.getPosition());
        assertEquals(2500, seekBar.getProgress());
        // 2500 ms shows as "0:02", since seconds are truncated.
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws Exception {
        File file = File.createTempFile("news", ".mp3");
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Marking NEWS as saved with a local path makes the service play the file instead of
        // streaming; the empty temp file still reports 4 s through the media info provider.
        cache.setSaved(NEWS, true);
        cache.setPath(NEWS, file.getPath());
        play(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playerErrorStopsAndShowsTheMessage() throws Exception {
        // Setting NEWS as the data source now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS), new IOException("gone"));
        play(2);
        assertTrue(service.isStopped());
        // The title label shows the failure together with the track's title.
        assertEquals("Unable to play Morning News", shown(R.id.track_title));
    }

    /**
     * The evening list's screen asks to download its remote track and then play it; meanwhile the
     * service plays the Radio list, so it has to load the evening list before playing.
     */
    @Test
    public void downloadThenPlayLoadsTheListTheServiceDoesNotHold() throws Exception {
        String walk = "http://media.example.com/audio/evening-walk.mp3";
        try (Web web = new Web()) {
            // Serves a 3-byte audio/mpeg body for the evening track's URL.
            web.put(walk, 200, "audio/mpeg", new byte[]{1, 2, 3});
            ActivityController<Audio583575> evening = Robolectric.buildActivity(Audio583575.class).setup();
            Host.idle();
            RoboMenuItem downloadThenPlay = new RoboMenuItem(2);
            // Group 11 on evening row 2 asks to download the track and then play it.
            downloadThenPlay.setGroupId(11);
            evening.get().onContextItemSelected(downloadThenPlay);
            // Meanwhile the Radio list starts playing, so the service holds another list when the
            // download finishes.
            play(1);
            Host.await(() -> service.getCurrentItem() != null && walk.equals(service.getCurrentItem().uri));
            Host.idle();
            assertTrue(service.isPlaying());
            // The service has switched to the evening list's playlist id.
            assertEquals("Audio583575/playlist_1", service.getPlaylist().id);
            // Played from the downloaded file, not streamed.
            assertFalse(service.isStreaming());
        }
    }
}
