/*
 * Runs the same tests once for each playlist manager class. Each class's static status reader,
 * current-playlist setter and getter and saving flag are passed in as functions, so the tests
 * never name a class directly. Each test sends an action intent through app.startService and
 * Host.idle, then checks the status the manager reports and the broadcasts recorded in heard as
 * "ACTION" or "ACTION:STATUS". The current playlist is static per manager, so setUp sets it to
 * null, and tests that need one build it with expand() first.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** LOAD, EXPAND, SAVE and CANCEL of each of the three playlist managers, run through Host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read or send.
     */
    private static final String EXTRA = "com.dorvezo.iza.PlaylistManager.extra.";

    /**
     * The name pattern uses the first element of each row, the simple class name, as the test
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Audio605660_PlaylistManager reports its status through readStatus rather than getStatus;
        // the function hides the difference.
        return Arrays.asList(
                manager(Audio583566_PlaylistManager.class, Audio583566_PlaylistManager::getStatus,
                        Audio583566_PlaylistManager::setCurrentPlaylist, Audio583566_PlaylistManager::getCurrentPlaylist,
                        Audio583566_PlaylistManager::isSaving),
                manager(Audio583575_PlaylistManager.class, Audio583575_PlaylistManager::getStatus,
                        Audio583575_PlaylistManager::setCurrentPlaylist, Audio583575_PlaylistManager::getCurrentPlaylist,
                        Audio583575_PlaylistManager::isSaving),
                manager(Audio605660_PlaylistManager.class, Audio605660_PlaylistManager::readStatus,
                        Audio605660_PlaylistManager::setCurrentPlaylist, Audio605660_PlaylistManager::getCurrentPlaylist,
                        Audio605660_PlaylistManager::isSaving));
    }

    private static Object[] manager(Class<?> cls, Function<ContextWrapper, ExpandStatus> status,
                                    Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                                    Function<ContextWrapper, Boolean> saving) {
        // Element order must match the constructor's parameter order.
        return new Object[]{cls.getSimpleName(), cls, status, setCurrent, current, saving};
    }

    private final Class<?> cls;
    private final Function<ContextWrapper, ExpandStatus> status;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, Boolean> saving;
    private final String prefix;
    private final List<String> heard = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(String name, Class<?> cls, Function<ContextWrapper, ExpandStatus> status,
                               Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                               Function<ContextWrapper, Boolean> saving) {
        this.cls = cls;
        this.status = status;
        this.setCurrent = setCurrent;
        this.current = current;
        this.saving = saving;
        // The first 11 characters of the name form part of the action prefix:
        // "Audio583566_PlaylistManager" gives "com.dorvezo.iza.Audio583566.PlaylistManager.".
        this.prefix = "com.dorvezo.iza." + name.substring(0, 11) + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = Host.app();
        // Clears the static current playlist left by the previous test.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix and "broadcast.", which is 10 characters. A broadcast ending in
                // ERROR with STATUS ERROR_LOADING is stored as "ERROR:ERROR_LOADING".
                String action = intent.getAction().substring(prefix.length() + 10);
                String extra = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(extra == null ? action : action + ":" + extra);
            }
        }, filter);
    }

    private ExpandStatus run(String action, String file) throws Exception {
        // Explicit intent to the manager class; a null file leaves the FILENAME extra out.
        Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        if (file != null)
            intent.putExtra(EXTRA + "FILENAME", file);
        if (action.equals("EXPAND")) {
            // Every manager expands from the Audio583575 arrays and is told to save once expansion
            // ends.
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio583575_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio583575_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio583575_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio583575_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        // Robolectric only records the start; Host.idle delivers it and runs the manager's work
        // before the status is read.
        app.startService(intent);
        Host.idle();
        return status.apply(app);
    }

    /**
     * The activity's empty shell, which EXPAND fills from the arrays and then saves; the player
     * holding the shell takes the expanded list.
     */
    private void expand() throws Exception {
        // The shell has the id "shell" and is built from the builder alone; it becomes current and
        // goes to the player before EXPAND.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "shell";
        setCurrent.accept(shell.build());
        AudioService player = Host.service(AudioService.class);
        player.setPlaylist(current.get());
        assertEquals(ExpandStatus.SAVED, run("EXPAND", "p.json"));
        // After expansion the player must hold the very object that is current.
        assertSame(current.get(), player.getPlaylist());
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracksBack() throws Exception {
        expand();
        Playlist expanded = current.get();
        assertEquals("shell", expanded.id);
        // The expanded list keeps the shell's id and holds three tracks, with EXPANDED then SAVED
        // broadcast.
        assertEquals(3, expanded.size());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(saving.apply(app));
        // LOAD of the saved file yields a new Playlist object that passes both content and
        // identity checks, reported as FRESH with PLAYLIST_LOADED.
        assertEquals(ExpandStatus.FRESH, run("LOAD", "p.json"));
        assertNotSame(expanded, current.get());
        assertTrue(current.get().sameContent(expanded) && current.get().isSameAs(expanded));
        assertEquals("PLAYLIST_LOADED", heard.get(2));
        assertEquals(ExpandStatus.SAVED, run("SAVE", "q.json"));
    }

    @Test
    public void errorsAreReportedByStatusAndBroadcast() throws Exception {
        // An empty name gives ERROR_LOADING and a missing file gives NOT_FOUND, broadcast as
        // PLAYLIST_NOT_LOADED. EXPAND and SAVE run with the current playlist still null from setUp
        // and must end in ERROR_EXPANDING and ERROR_SAVING.
        assertEquals(ExpandStatus.ERROR_LOADING, run("LOAD", ""));
        assertEquals(ExpandStatus.NOT_FOUND, run("LOAD", "missing.json"));
        assertEquals(ExpandStatus.ERROR_EXPANDING, run("EXPAND", "p.json"));
        assertEquals(ExpandStatus.ERROR_SAVING, run("SAVE", "p.json"));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), heard);
    }

    @Test
    public void cancelMakesLaterLoadsOfThisInstanceCancelled() throws Exception {
        expand();
        Playlist expanded = current.get();
        // CANCEL is only recorded here. The idle inside run delivers it before the LOAD, since
        // started intents are taken in the order they were queued.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, cls));
        assertEquals(ExpandStatus.CANCELLED_LOADING, run("LOAD", "p.json"));
        assertEquals("ERROR:CANCELLED_LOADING", heard.get(heard.size() - 1));
        // The cancelled load leaves the expanded playlist, the same object, as current.
        assertTrue(current.get() == expanded);
    }
}
