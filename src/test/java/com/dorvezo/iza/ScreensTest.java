/*
 * Opens the app's screens the way the launcher does and checks what they show and keep: titles and
 * first rows, the Playlist screen's expansion and saved JSON, the repeat and shuffle indicators,
 * and sharing. setUp resets Host and clears the current playlist, which
 * Audio583575_PlaylistManager holds statically. It also records the action suffix of every local
 * broadcast that manager sends, so tests can assert the order of load and expand. open builds,
 * sets up and idles an activity; rows and menu read back its RecyclerView adapter and toolbar
 * menu.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The screens as the launcher opens them: titles, rows, the expandable list, modes and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Action prefix of the manager's broadcasts; the receiver strips it, so broadcasts holds only
     * names such as PLAYLIST_LOADED.
     */
    private static final String M75 = "com.dorvezo.iza.Audio583575.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serveScreens();
        // Cleared so that each open has to load or expand instead of reusing a list from an
        // earlier test.
        Audio583575_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(M75 + "PLAYLIST_LOADED");
        filter.addAction(M75 + "PLAYLIST_NOT_LOADED");
        filter.addAction(M75 + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(M75.length()));
            }
        }, filter);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Pending work, such as expansion started during setup, finishes before the caller looks.
        Host.idle();
        return controller;
    }

    private static List<String> rows(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A screen without an adapter yields an empty list instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void launcherOpensEachScreenWithTitleAndRowsAndUpReturns() throws Exception {
        // Each launcher entry must start a screen whose toolbar shows the entry's label and whose
        // first row is the expected track; Up then starts MainActivity and finishes the screen.
        Activity main = open(MainActivity.class, null).get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[][] expected = {{"Radio", "Example FM"}, {"Playlist", "Chime"}, {"Episodes", "Episode 1: Beginnings"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The shadow only records the started intent, so the screen is built here from that
            // intent.
            Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
            assertEquals(expected[i][0], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            assertEquals(expected[i][1], rows(screen).get(0));
            screen.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void expandableListIsExpandedSavedLoadedAndRefreshed() throws Exception {
        // Where the Playlist screen saves its list; the file existing after the first open shows
        // that expansion saved it.
        File file = new File(Host.app().getFilesDir(), "Audio583575_playlist.json");
        ActivityController<Audio583575> first = open(Audio583575.class, null);
        // First open: nothing is saved yet, so loading fails and the list is expanded.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(List.of("Chime", "Bell", "Evening Walk"), rows(first.get()));
        assertTrue(file.exists());
        first.pause().stop().destroy();

        broadcasts.clear();
        // With the held list cleared again, the second open reads the saved file: a single
        // PLAYLIST_LOADED and no expansion.
        Audio583575_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio583575> second = open(Audio583575.class, null);
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals(3, rows(second.get()).size());

        Menu menu = menu(second.get());
        // Refresh swaps the menu item's view for a spinner while it runs; idling lets it finish
        // and remove the spinner.
        second.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        Host.idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        second.pause().stop().destroy();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Back-dating the saved timestamp by two days makes the saved list too old, so the next
        // open expands again; only the last two broadcasts are checked.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes());
        broadcasts.clear();
        Audio583575_PlaylistManager.setCurrentPlaylist(null);
        open(Audio583575.class, null);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
    }

    @Test
    public void repeatAndShuffleChangeIndicatorsAndPersist() throws Exception {
        ActivityController<Audio583566> controller = open(Audio583566.class, null);
        Audio583566 screen = controller.get();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat cycles from off to one, all and back to off; each tap shows the new mode's toast
        // and icon, and all and off share one icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Shuffle is shown by tint rather than by icon, so its color filter must change.
        Object sequentialTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertFalse(sequentialTint.equals(shuffle.getColorFilter()));
        // Single repeat is chosen from the menu before the screen is destroyed; the reopened
        // screen must show the one-track icon and the same shuffle tint, which shows both modes
        // persist.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_single));
        controller.pause().stop().destroy();

        Audio583566 again = open(Audio583566.class, null).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheTrackTextAndGotoShowsToast() throws Exception {
        // Sharing from the toolbar sends a generic text; the context entry in group Menu.FIRST + 3
        // on row 0 shares that track's title and URL.
        Audio605660 screen = open(Audio605660.class, null).get();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to Iza", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return Menu.FIRST + 3;
            }
        });
        assertEquals("Listening to Episode 1: Beginnings http://media.example.com/audio/episode-1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // With nothing playing, going to the current track only shows a toast.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
