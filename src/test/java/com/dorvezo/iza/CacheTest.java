/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts a download, delete, save
 * or file switch, lets Host deliver the resulting service starts and run loopers, then checks the
 * cache entries, the files on disk and the local broadcasts. setUp binds the cache service,
 * selects SHARED and records every downloader and cache broadcast into heard in arrival order, so
 * tests can compare exact sequences. AsyncTask work goes to the paused executor tasks, so a delete
 * or the screens' cache-sync task runs only when a test calls tasks.runAll(). That gap lets a test
 * change state before the task sees it.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache: AudioCacheService with its downloader, loader, saver and the
 * screens' cache-sync task. The Radio screen's rows are a live stream, the asset chime.mp3 and NEWS.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String NEWS = "http://media.example.com/audio/morning-news.mp3";
    /**
     * The file selected in setUp; downloads made by the tests are recorded in its map.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * A second cache file name that tests write to or switch to; like SHARED, it is unregistered
     * in tearDown.
     */
    private static final String OWN = "Audio583566_cache.dat";
    /**
     * Queued tasks stay pending until runAll or shutdownNow, so no AsyncTask runs behind a test's
     * back.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Broadcast actions with the "com.dorvezo.iza." prefix cut off, in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();
    private Web web;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so no services, started intents or LocalBroadcastManager receivers
        // survive from the previous test.
        Host.reset();
        // Set before the cache service is created, so any AsyncTask it starts lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // With storage mounted, getExternalFilesDir returns a directory; downloadFillsCache
        // expects the audio folder under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web = new Web();
        // With no action and onlyBound true, binds to the cache reach its real binder but are
        // never delivered as starts. The call also creates the instance that Host.service returns
        // next.
        Host.serve(AudioCacheService.class, null, true);
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED"})
            filter.addAction("com.dorvezo.iza." + action);
        // An intent that carries CATEGORY_DEFAULT matches only a filter listing that category, so
        // without this line such broadcasts would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is 16 characters, so "com.dorvezo.iza.AudioCache.broadcast.DELETED"
                // is stored as "AudioCache.broadcast.DELETED".
                heard.add(intent.getAction().substring("com.dorvezo.iza.".length()));
            }
        }, filter);
        cache.selectFile(SHARED);
        // Lets the selection of SHARED finish before any test acts.
        Host.idle();
    }

    @After
    public void tearDown() {
        web.close();
        tasks.shutdownNow();
        // The registry of cache maps is static and outlives the service, so each name used here is
        // registered to null. Without this, a map built in one test would be found by the next.
        for (String name : new String[]{SHARED, OWN, "fresh.dat"})
            AudioCacheService.registerCacheMap(name, null);
    }

    /**
     * Serves NEWS as length zero bytes of audio/mpeg, asks the cache for it and idles so the
     * downloader's start is delivered and runs. It returns the file at the path the cache reports,
     * whether or not that file was written.
     */
    private File download(int length) throws Exception {
        web.put(NEWS, 200, "audio/mpeg", new byte[length]);
        cache.downloadDefault(NEWS);
        Host.idle();
        return new File(cache.getFilePath(NEWS));
    }

    /**
     * Robolectric records started services instead of running them; this takes the oldest one
     * still queued, so a test can deliver it by hand.
     */
    private static Intent nextStart() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    /** The Radio screen, bound to the player and the cache, with its cache-sync task still queued. */
    private ActivityController<Audio583566> radio() throws Exception {
        // Every media source reports a 4000 ms duration and prepares with no delay, so playback
        // can reach Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // START reaches only the player's binder, while PLAY is also delivered as a start when a
        // screen sends it.
        Host.serve(AudioService.class, "com.dorvezo.iza.audio.action.START", true);
        Host.serve(AudioService.class, "com.dorvezo.iza.audio.action.PLAY", false);
        ActivityController<Audio583566> screen = Robolectric.buildActivity(Audio583566.class).setup();
        // Completes binds and service starts; the sync task stays queued in tasks.
        Host.idle();
        return screen;
    }

    @Test
    public void downloadFillsCache() throws Exception {
        // 100000 zero bytes end up as a file of the same length under the app's external files
        // dir, at audio/ plus the last segment of the URL.
        File file = download(100000);
        assertEquals(100000, file.length());
        assertEquals(new File(Host.app().getExternalFilesDir(null), "audio/morning-news.mp3"), file);
        CacheItem item = cache.getItem(NEWS);
        assertTrue(item.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // Expected order: DOWNLOADING, two PROGRESS updates for this body, DOWNLOADED from the
        // downloader, and finally the cache's own DOWNLOADED.
        assertEquals("[FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS, "
                + "FileDownloader.broadcast.PROGRESS, FileDownloader.broadcast.DOWNLOADED, "
                + "AudioCache.broadcast.DOWNLOADED]", heard.toString());
        // The entry was also written to the shared cache file in app-private storage.
        assertTrue(Host.app().getFileStreamPath(SHARED).exists());
    }

    @Test
    public void downloadThenPlay() throws Exception {
        ActivityController<Audio583566> screen = radio();
        // The response is in place before the context item with id 2 in group 11 is chosen, so the
        // download it starts can succeed; the player is then expected to be Playing at playlist
        // index 2.
        web.put(NEWS, 200, "audio/mpeg", new byte[1000]);
        RoboMenuItem row = new RoboMenuItem(2);
        row.setGroupId(11);
        screen.get().onContextItemSelected(row);
        Host.idle();
        assertTrue(cache.getItem(NEWS).saved);
        AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    /** A cached track is played at once, with no second fetch and no lingering download notification. */
    @Test
    public void cachedTrackPlaysWithoutDownload() throws Exception {
        download(1000);
        ActivityController<Audio583566> screen = radio();
        RoboMenuItem row = new RoboMenuItem(2);
        row.setGroupId(11);
        screen.get().onContextItemSelected(row);
        Host.idle();
        assertEquals(AudioService.State.Playing, Host.service(AudioService.class).getState());
        // Only the request made by download(1000) reached web; the row played from the cached
        // file.
        assertEquals(1, web.requests.size());
        // The cache service must have left the foreground, so no download notification remains.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 picks a free loopback port. The handler declares 20000 bytes but sends only the
        // first 10000 and then blocks on release, so the transfer is mid-way when the cancel
        // arrives.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            sent.countDown();
            try {
                release.await();
                out.write(new byte[10000]);
                out.close();
            } catch (Exception e) {
                // the downloader has hung up
            }
        });
        server.start();
        // Points the JVM's http.proxyPort at this server so the download's HTTP connection reaches
        // it.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            cache.downloadDefault(NEWS);
            FileDownloader downloader = Host.service(FileDownloader.class);
            // Delivered by hand as start 1 instead of through Host.idle, so the test decides when
            // the cancel start follows.
            downloader.onStartCommand(nextStart(), 0, 1);
            // Waits until the first 10000 bytes are flushed, so the cancel lands during the
            // transfer rather than before it starts.
            sent.await();
            cache.cancelDownload(NEWS);
            // The cancel intent queued by cancelDownload is delivered as start 2 while the first
            // start is still receiving.
            downloader.onStartCommand(nextStart(), 0, 2);
            // Releasing the handler lets it finish or fail on the closed connection; the idle then
            // drains whatever the downloader posted.
            release.countDown();
            Host.idle();
        } finally {
            // Stopped in finally so a failing step never leaves the port bound.
            server.stop(0);
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(NEWS).status);
        // The partial file is removed, CANCELLED is the last broadcast, and DOWNLOADED is never
        // sent.
        assertFalse(new File(cache.getFilePath(NEWS)).exists());
        assertEquals("FileDownloader.broadcast.CANCELLED", heard.get(heard.size() - 1));
        assertFalse(heard.contains("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        File file = download(1000);
        cache.deleteCachedFile(NEWS);
        // The delete runs as an AsyncTask, so it happens only here; the idle after it delivers
        // what the task posted to the main looper.
        tasks.runAll();
        Host.idle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(NEWS).saved);
        // Deleting returns the entry to READY with its saved flag cleared, instead of removing it.
        assertEquals(CacheItem.Status.READY, cache.getItem(NEWS).status);
        assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
    }

    /** The delete ends after the service is gone; the map it belongs to still records it. */
    @Test
    public void deleteEndingAfterDestroyIsRecorded() throws Exception {
        File file = download(1000);
        cache.deleteCachedFile(NEWS);
        // The service is destroyed between queuing the delete and running it. The check reads the
        // map from the static registry, because the service is gone.
        cache.onDestroy();
        tasks.runAll();
        Host.idle();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCacheMap(SHARED).isSaved(NEWS));
    }

    /** A download asked for under the previous file that fails after a switch is released. */
    @Test
    public void failedDownloadOfPreviousFileIsReleased() throws Exception {
        String missing = "http://media.example.com/audio/missing.mp3";
        // No response is put for missing, and OWN is selected before any idle, so the download
        // asked for under SHARED is still pending at the switch.
        cache.downloadDefault(missing);
        cache.selectFile(OWN);
        Host.idle();
        assertFalse(cache.isPending(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savingAnotherFileLeavesItsData() throws Exception {
        File own = Host.app().getFileStreamPath(OWN);
        try (OutputStream out = new FileOutputStream(own)) {
            // An empty map of the default size is written to OWN first, giving known bytes to
            // compare after the save.
            new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).write(out);
        }
        download(1000);
        byte[] before = Files.readAllBytes(own.toPath());
        // Saving under OWN while SHARED is selected must leave OWN byte for byte as it was; NEWS
        // lives only in SHARED.
        cache.onStartCommand(new Intent("com.dorvezo.iza.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dorvezo.iza.extra.FILENAME", OWN), 0, 1);
        Host.idle();
        assertArrayEquals(before, Files.readAllBytes(own.toPath()));
    }

    /** Entries recorded before the first file is chosen are kept. */
    @Test
    public void firstSelectionKeepsEarlierEntries() throws Exception {
        // Built directly rather than through Host, so this instance is separate from cache and has
        // no file selected yet.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemStatus(NEWS, CacheItem.Status.QUEUED);
        fresh.selectFile("fresh.dat");
        Host.idle();
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem(NEWS).status);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        String missing = "http://media.example.com/audio/missing.mp3";
        // NEWS answers 200 but with an HTML content type, and missing has no response at all. Both
        // must end in ERROR without DOWNLOADING ever being sent, and no file is left for NEWS.
        web.put(NEWS, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        cache.downloadDefault(NEWS);
        cache.downloadDefault(missing);
        Host.idle();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(NEWS).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertFalse(new File(cache.getFilePath(NEWS)).exists());
        assertEquals(2, Collections.frequency(heard, "FileDownloader.broadcast.ERROR"));
        assertFalse(heard.contains("FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void cacheSurvivesRestart() throws Exception {
        File file = download(1000);
        // onDestroy followed by an idle lets the cache reach SHARED on disk before the registry
        // entry is dropped.
        cache.onDestroy();
        Host.idle();
        // A new process starts with an empty registry and a new service.
        AudioCacheService.registerCacheMap(SHARED, null);
        Host.reset();
        // This instance can learn of NEWS only by reading SHARED back, so the same saved flag,
        // status and path prove the write.
        AudioCacheService again = Host.service(AudioCacheService.class);
        again.selectFile(SHARED);
        Host.idle();
        assertTrue(again.getItem(NEWS).saved);
        assertEquals(CacheItem.Status.DOWNLOADED, again.getItem(NEWS).status);
        assertEquals(file.getPath(), again.getFilePath(NEWS));
    }

    @Test
    public void screenCacheFileIsMergedIntoShared() throws Exception {
        String old = "http://media.example.com/audio/old.mp3";
        // The screen's own file OWN holds one QUEUED entry. After the screen opens and its sync
        // task runs, the entry must be in SHARED with the same status, and OWN must be gone.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        own.setStatus(old, CacheItem.Status.QUEUED);
        try (OutputStream out = Host.app().openFileOutput(OWN, Context.MODE_PRIVATE)) {
            own.write(out);
        }
        radio();
        // Runs the sync task that radio() left queued.
        tasks.runAll();
        Host.idle();
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(old).status);
        assertFalse(Host.app().getFileStreamPath(OWN).exists());
        assertTrue(AudioCacheService.getCacheMap(SHARED).contains(old));
    }

    @Test
    public void syncTaskCorrectsStatuses() throws Exception {
        radio();
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED);
        // A saved row whose file is gone loses the flag; its PLAYING mark, not being the
        // current row, becomes STOPPED.
        map.setPath(NEWS, new File(map.getDirectory(), "gone.mp3").getPath());
        cache.setItemFlag(NEWS, true);
        cache.setItemStatus(NEWS, CacheItem.Status.PLAYING);
        // A DOWNLOADED row whose file exists gets the flag back.
        File chime = new File(map.getDirectory(), "chime.mp3");
        chime.getParentFile().mkdirs();
        // An empty file is enough, since the sync task only checks that the file exists.
        new FileOutputStream(chime).close();
        map.setPath("chime.mp3", chime.getPath());
        cache.setItemStatus("chime.mp3", CacheItem.Status.DOWNLOADED);
        // The sync task queued by radio() runs only now, after the edits above, so it sees both
        // rows as they were set.
        tasks.runAll();
        Host.idle();
        assertFalse(cache.getItem(NEWS).saved);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(NEWS).status);
        assertTrue(cache.getItem("chime.mp3").saved);
    }
}
