/*
 * Exercises Playlist under Robolectric against the app's own resource arrays and assets. It covers
 * the cursor under each repeat and shuffle mode, and identity versus content comparison. It also
 * covers expanding an M3U track, whether an asset or a file fetched over HTTP from Web, a JSON
 * round trip through PlaylistLoader, and the Radio screen's rows. Most tests get their list from
 * radio(), so indices 0, 1 and 2 are always the stream, the asset and the remote file. Only the
 * screen test resets Host and serves the screens first, because it opens a real activity.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Playlist, its expander and its loader, on the screens' own track arrays and assets. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used for every resource lookup, expander and loader call in these
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The Radio screen's list: stream, asset chime.mp3, remote file. */
    private Playlist radio(String id) {
        // The id set here is what isSameAs compares, as the comparison test shows; withTracks
        // reads the four arrays in parallel, one entry per track.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.id = id;
        return pe.withTracks(context, R.array.Audio583566_track_files, R.array.Audio583566_track_titles,
                R.array.Audio583566_track_descriptions, R.array.Audio583566_track_types).build();
    }

    @Test
    public void cursorFollowsRepeatMode() {
        // A new list starts before the first track at -1, so a manual next lands on 0.
        Playlist p = radio("a");
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, finishing the last track (index 2) stops playback: next returns false
        // and the cursor stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: a completed 2 advances to 0, and previous from 0 goes back
        // to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK replays 2 on completion; a manual next from the last track leaves it at 2
        // instead of wrapping to 0, and previous still steps back to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtCurrentAndVisitsEachTrackOnce() {
        Playlist p = radio("a");
        // Starting at 1, shuffle() must put the current track first in the order; otherwise a
        // later advance would revisit it.
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // seen.add returns false for a track already seen, so any repeat fails here; with three
        // tracks the loop makes two advances before next returns false.
        while (p.next(Playlist.AdvanceReason.MANUAL))
            assertTrue(seen.add(p.getCurrentIndex()));
        assertEquals(3, seen.size());
        // Back in SEQUENTIAL mode the cursor follows list order again, so 1 advances to 2.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void sameAsComparesIdAndSameContentComparesTracks() {
        // Lists a and b are equal in both senses; c holds the same tracks under another id, so it
        // matches by content only.
        Playlist a = radio("a"), b = radio("a"), c = radio("c");
        assertTrue(a.isSameAs(b) && a.sameContent(b) && a.sameContent(c));
        // A null argument is neither the same list nor the same content, and both calls return
        // false rather than throwing.
        assertFalse(a.isSameAs(c) || a.isSameAs(null) || a.sameContent(null));
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.id = "a";
        // An expander with no tracks still builds a list, which matches a by id alone but not by
        // content.
        Playlist empty = pe.build();
        assertTrue(a.isSameAs(empty));
        assertFalse(a.sameContent(empty));
        // AudioItem.none() is absent, giving -1; a URI taken from b's index 2 is found at 2 in a
        // because both hold equal tracks.
        assertEquals(-1, a.indexOf(AudioItem.none()));
        assertEquals(2, a.indexOfUri(b.getUri(2)));
    }

    @Test
    public void managerSideExpanderExpandsTheAssetM3u() {
        // isExpandable is true for the Playlist screen's arrays, whose track types include one
        // that expands, and false for the Radio screen's.
        assertTrue(Playlist.isExpandable(context, R.array.Audio583575_track_types, R.array.Audio583575_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio583566_track_types, R.array.Audio583566_track_files));
        new Playlist.PlaylistExpander(context);
        // Built from an id and a title instead of a context, then given the arrays as plain
        // strings; expanding the asset M3U yields three tracks: two assets and a remote file.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("x", "Evening");
        Playlist p = pe.addTracks(context.getResources().getStringArray(R.array.Audio583575_track_files),
                context.getResources().getStringArray(R.array.Audio583575_track_titles),
                context.getResources().getStringArray(R.array.Audio583575_track_descriptions),
                context.getResources().getStringArray(R.array.Audio583575_track_types)).build();
        assertEquals(3, p.size());
        assertEquals("audio", p.folder);
        assertEquals("Chime", p.getItem(0).title);
        assertTrue(p.getItem(0).isAsset() && p.getItem(1).isAsset());
        // The third track is the remote file: downloadable, not a live stream, with its own title
        // and description.
        assertEquals("Evening Walk", p.getItem(2).title);
        assertTrue(p.getItem(2).isDownloadable() && !p.getItem(2).type.isLiveStream());
        assertEquals("Sounds for the evening.", p.getItem(2).description);
    }

    @Test
    public void remoteM3uIsReadOverHttpAndAMissingOneFailsTheBuild() throws Exception {
        // Web answers only the URLs put into it; try-with-resources closes it when the test ends.
        try (Web web = new Web()) {
            // The body lists a stream with an EXTINF title and then a bare relative name,
            // chime.mp3.
            web.put("http://media.example.com/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Live\nhttp://stream.example.com:8000/\nchime.mp3\n".getBytes(StandardCharsets.UTF_8));
            String[] one = {"x"};
            Playlist p = new Playlist.PlaylistExpander("x", "x").addTracks(new String[]{"http://media.example.com/list.m3u"},
                    one, one, new String[]{"playlist"}).build();
            assertEquals("Live", p.getItem(0).title);
            // The relative entry is resolved against the M3U's own URL, so chime.mp3 becomes a
            // downloadable file in the same directory as list.m3u.
            assertEquals("http://media.example.com/chime.mp3", p.getUri(1));
            assertTrue(p.getItem(1).isDownloadable());
            // This URL was never put into Web, so the fetch fails and build returns null instead
            // of a partial list.
            assertNull(new Playlist.PlaylistExpander("x", "x").addTracks(new String[]{"http://media.example.com/gone.m3u"},
                    one, one, new String[]{"playlist"}).build());
        }
    }

    @Test
    public void loaderSavesAndLoadsBack() throws Exception {
        Playlist p = radio("a");
        // Modes and cursor are set to values other than the defaults, so the round trip proves
        // that each one is written and read back.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // The saved timestamp must fall between this reading and the one taken after load, which
        // shows it is taken at save time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // toPlaylist rebuilds a list equal to p by id and content, with folder, modes, index and
        // track types restored.
        Playlist q = loader.toPlaylist(context);
        assertTrue(q.isSameAs(p) && q.sameContent(p));
        assertEquals("audio", q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertTrue(q.getItem(0).type.isLiveStream());
        // A name never saved makes load throw FileNotFoundException; reaching the next line means
        // no exception was thrown.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
        }
    }

    /** The Radio screen's rows: a tap plays the row, which then shows the player state; a long press opens its menu. */
    @Test
    public void screenRowsPlayOnTapAndOpenTheirMenuOnLongPress() throws Exception {
        Host.reset();
        Host.serveScreens();
        // The MediaPlayer shadow needs media info for each source before it can prepare; each
        // source gets a duration of 180000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        RecyclerView list = Robolectric.buildActivity(Audio583566.class).setup().get().findViewById(R.id.recycler);
        // Pending work runs first, so the list has laid out its rows before any of them is
        // clicked.
        Host.idle();
        // Row 1 is the asset track; after the tap only that row shows a state, Playing, while row
        // 0's state view stays gone.
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Station Chime", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Playing", ((TextView) list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // A long press on row 2 opens an AlertDialog menu titled with that row's track, and its
        // first entry is Track info.
        list.getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Morning News", shadowOf(menu).getTitle().toString());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    }
}
