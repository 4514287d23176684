/*
 * Robolectric tests that open the track info dialog for rows of the Radio and evening screens and
 * compare the dialog's visible texts with expected strings. Every AsyncTask is routed to a paused
 * executor, so a fetch stays queued after select() until run() calls runAll(); this lets a test
 * cancel or recreate the screen in between. HTTP goes through a local Web proxy that records every
 * URL, so tests can count how often a status page was fetched. Metadata comes from
 * ShadowMediaMetadataRetriever, keyed by URL or by a DataSource transform for assets.
 */
package com.dorvezo.iza;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on the Radio screen, whose rows are a live stream (0), the asset chime.mp3
 * (1) and a remote file (2).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM_PAGE = "http://stream.example.com:8000/7.html";
    private static final String NEWS = "http://media.example.com/audio/morning-news.mp3";
    /**
     * Fetches queue here and run only on runAll(), never on their own.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Web web;
    private ActivityController<Audio583566> screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Built before the screen so the proxy properties are already set when the app makes a
        // request.
        web = new Web();
        // Set before buildActivity so that tasks started during setup also wait on this executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Host.serveScreens();
        screen = Robolectric.buildActivity(Audio583566.class).setup();
        Host.idle();
    }

    @After
    public void tearDown() {
        // Clears the proxy properties, so later tests don't send requests to a stopped server.
        web.close();
        tasks.shutdownNow();
        // Drops the file descriptor transform set by the asset tests.
        DataSource.reset();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Picks Track info (group 6) in a row's context menu; the fetch waits for run(). */
    private void select(int row) throws Exception {
        // The row index is passed as the menu item id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.get().onContextItemSelected(item);
        Host.idle();
    }

    /** Runs the queued fetches and returns the texts of the dialog shown last. */
    private String run() throws Exception {
        // runAll only runs the background part; the idle after it lets work posted to the main
        // thread run before the latest dialog is read.
        tasks.runAll();
        Host.idle();
        return shown(ShadowDialog.getLatestDialog());
    }

    private String trackInfo(int row) throws Exception {
        select(row);
        return run();
    }

    /** The visible texts of the track info dialog, joined by "|". */
    private static String shown(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.findViewById(R.id.scrollview), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible is skipped along with all its children, so rows the dialog
        // hides never appear in the joined text.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            text.append(text.length() > 0 ? "|" : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Maps every file descriptor the app opens to the key "chime", so the metadata added under
        // that key is found for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata("chime", METADATA_KEY_TITLE, "Chime Tag");
        ShadowMediaMetadataRetriever.addMetadata("chime", METADATA_KEY_ARTIST, "The Bells");
        // The title tag takes the heading in place of the item title, and rows without a tag, such
        // as Year, stay hidden.
        assertEquals("Chime Tag|Artist|The Bells|Description|The station chime, shipped with the app.",
                trackInfo(1));
    }

    @Test
    public void remoteFileFallsBackToItemTitle() throws Exception {
        // A remote file is looked up by its URL; with no title tag the heading falls back to the
        // item title.
        ShadowMediaMetadataRetriever.addMetadata(NEWS, METADATA_KEY_YEAR, "2024");
        assertEquals("Morning News|Year|2024|Description|Yesterday's morning news.", trackInfo(2));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        web.put(STREAM_PAGE, 200, "text/html",
                "<html><body>3,1,5,100,2,128,Band - Song, Live</body></html>".getBytes());
        // The song text after the sixth comma keeps its own comma, and the other numbers from the
        // page show up as the listener counts and the bitrate.
        assertEquals("Example FM\n\nBand - Song, Live|Stream|Stream is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 5\nMaximum listeners: 100\nBitrate: 128 kbps"
                + "|Description|Live radio around the clock.", trackInfo(0));
    }

    @Test
    public void missingStatusPageIsNotFetchedAgain() throws Exception {
        // With no reply set, Web answers 404 with an empty body.
        assertEquals("Example FM|Description|Live radio around the clock.", trackInfo(0));
        assertEquals("Example FM|Description|Live radio around the clock.", trackInfo(0));
        // One request across two openings shows the failed fetch is remembered.
        assertEquals(1, web.requests.size());
    }

    @Test
    public void unreadableStatusPageIsNotFetchedAgain() throws Exception {
        web.put(STREAM_PAGE, 200, "text/html", "<html><body>down</body></html>".getBytes());
        trackInfo(0);
        trackInfo(0);
        assertEquals(1, web.requests.size());
    }

    @Test
    public void unreachableServerIsNotAskedAgain() throws Exception {
        // Points the proxy at port 1, where nothing is expected to listen, so the connection
        // fails.
        System.setProperty("http.proxyPort", "1");
        assertEquals("Example FM|Description|Live radio around the clock.", trackInfo(0));
        web.close();
        // A fresh Web restores a working proxy; zero requests to it show the unreachable server is
        // not tried again.
        web = new Web();
        trackInfo(0);
        assertEquals(0, web.requests.size());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // Sets the item directly and opens dialog 3, the wait dialog, without going through the
        // context menu.
        screen.get().pendingItem = new AudioItem("missing.mp3", "Lost", "Not shipped.",
                AudioItem.TrackType.ASSET);
        screen.get().showDialog(3);
        Host.idle();
        assertEquals("Lost|Description|Not shipped.", run());
    }

    @Test
    public void waitDialogWithoutItemShowsToast() throws Exception {
        // With no pendingItem set, the wait dialog gives up at once.
        screen.get().showDialog(3);
        Host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        select(2);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Cancelled while the fetch is still queued; after the fetch runs, no info dialog replaces
        // it.
        wait.cancel();
        Host.idle();
        tasks.runAll();
        Host.idle();
        assertEquals(wait, ShadowDialog.getLatestDialog());
        assertFalse(wait.isShowing());
    }

    @Test
    public void fetchAndDialogSurviveRecreation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(NEWS, METADATA_KEY_ARTIST, "News Desk");
        select(2);
        // Until run(), only the wait dialog is showing.
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        // Recreated while the fetch is still queued; the result must still reach the new screen.
        screen.recreate();
        Host.idle();
        String info = run();
        assertEquals("Morning News|Artist|News Desk|Description|Yesterday's morning news.", info);
        // A second recreation must bring back the info dialog with the same texts.
        screen.recreate();
        Host.idle();
        assertEquals(info, shown(ShadowDialog.getLatestDialog()));
    }

    /** On the evening screen the wait dialog comes back before its expandable list has loaded again. */
    @Test
    public void assetFetchSurvivesRecreationBeforeTheListLoads() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata("chime", METADATA_KEY_TITLE, "Chime Tag");
        ActivityController<Audio583575> evening = Robolectric.buildActivity(Audio583575.class).setup();
        Host.idle();
        // Row 0 on this screen is the asset, so the chime tag and this screen's description are
        // expected.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        evening.get().onContextItemSelected(item);
        Host.idle();
        evening.recreate();
        Host.idle();
        assertEquals("Chime Tag|Description|Sounds for the evening.", run());
    }
}
