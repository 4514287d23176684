/*
 * Downloads queued requests one at a time on the IntentService worker thread, in arrival order,
 * and reports each one through local broadcasts. onStartCommand records a CANCEL in a shared
 * concurrent map on the main thread. onHandleIntent, on the worker, checks that map before
 * connecting and before every read. A download checks the status code and MIME type, streams the
 * body into the target file, and deletes the file unless the download finished.
 */
package com.dorvezo.iza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per start into TO_PATH, one after another. Each download sends DOWNLOADING
 * once the response is accepted, PROGRESS every 64 KB and at the end of a known length, and then
 * exactly one of DOWNLOADED, CANCELLED or ERROR. Every broadcast carries all extras of the start
 * intent, so FROM_URI, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the cache.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dorvezo.iza.FileDownloader.";
    /** The time of the latest CANCEL for each URL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here on the main thread, so the download it targets sees it between
     * two reads; it still goes through the queue so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((PREFIX + "action.CANCEL").equals(intent.getAction()))
            cancels.put(intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI"),
                    intent.getLongExtra("com.dorvezo.iza.extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    /** A CANCEL stops a download requested no later than the CANCEL was sent. */
    private boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // Example: a request stamped 1000 and a CANCEL stamped 1200 give true, while a later
        // request for the same URL stamped 1500 gives false and is not blocked. A missing
        // TIMESTAMP reads as 0.
        return cancelled != null && cancelled >= requested;
    }

    /** A broadcast that carries all extras of the start intent. */
    private Intent reply(Intent request, String what) {
        // Carries every extra of the request, so receivers can tell which download a broadcast
        // belongs to. The action ends in the result name, such as broadcast.PROGRESS.
        return new Intent(PREFIX + "broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A response other than 200, or one whose MIME type is in UNACCEPTABLE_MIME_TYPES, is an
     * ERROR and nothing is written. A cancelled or failed download leaves no file behind.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach this method; they carry an action and are dropped here, while
        // download requests carry none.
        if (intent == null || intent.getAction() != null)
            return;
        String url = intent.getStringExtra("com.dorvezo.iza.extra.FROM_URI");
        long requested = intent.getLongExtra("com.dorvezo.iza.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.dorvezo.iza.extra.TO_PATH"));
        // A download that was cancelled while it waited in the queue never opens a connection.
        boolean stopped = isCancelled(url, requested);
        String error = null;
        HttpURLConnection connection = null;
        if (!stopped) try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 30 seconds; an expired one throws an IOException, which the catch
            // below turns into an ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dorvezo.iza.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the MIME type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" is matched as audio/mpeg, so the refused list has to hold lowercase
            // types.
            List<String> refused = intent.getStringArrayListExtra("com.dorvezo.iza.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = "Unacceptable MIME type " + type;
            } else {
                // DOWNLOADING goes out before the file is opened, so a failure to create the file
                // still ends in ERROR after it.
                send(reply(intent, "DOWNLOADING"));
                // total is -1 when the length is unknown; done then never equals it, and only the
                // 64 KB steps are reported.
                long total = connection.getContentLengthLong(), done = 0, reported = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // Cancellation is checked before every read. When the stream ends, stopped was
                    // last set to false, so a complete read counts as finished.
                    for (int n; !(stopped = isCancelled(url, requested)) && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: with a total of 100000, progress goes out once done first
                        // reaches 65536 or more, and again at exactly 100000.
                        if (done - reported >= 65536 || done == total) {
                            reported = done;
                            send(reply(intent, "PROGRESS").putExtra("com.dorvezo.iza.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.dorvezo.iza.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Removes what is at TO_PATH after a cancel or an error; a false return from delete is
        // ignored.
        if (stopped || error != null)
            file.delete();
        // CANCELLED takes precedence over ERROR. If closing the streams failed after a cancel, the
        // error message is still attached.
        Intent result = reply(intent, stopped ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED");
        if (error != null)
            result.putExtra("com.dorvezo.iza.extra.ERROR_MESSAGE", error);
        send(result);
    }
}
