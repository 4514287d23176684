/*
 * Fetches a Shoutcast status page in doInBackground with bounded size and time and parses it with
 * ShoutcastInfo.parse. The url and error fields carry the stream URL and any error code over to
 * onPostExecute, which reports the error before the info.
 */
package com.dorvezo.iza;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page 7.html at the root of a live stream's Shoutcast server. Error codes given
 * to Listener.onError with the stream URL: -1 the server has no status page (bad URL or HTTP
 * error), -3 the page is not in the 7.html form, -2 the server could not be reached (may pass).
 */
final class ShoutcastFetchTask extends InfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 10000;
    /**
     * More than a status page needs; a server that sends its stream instead stops here.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    interface Listener {
        /**
         * info is null when no status could be read; called once per finished, uncancelled
         * fetch, after any onError.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    /**
     * 0 means no error; a fetch sets it at most once, to -1, -2 or -3.
     */
    private int error;

    ShoutcastFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast serves the page, rather than the stream, to a browser's User-Agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Either timeout ends in a SocketTimeoutException, which the catch turns into -2.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                // Reads until end of stream or a full buffer; bytes past 8192 are never read.
                for (int n; length < page.length
                        && (n = in.read(page, length, page.length - length)) > 0; )
                    length += n;
            }
            // A multi-byte character cut off at the 8192-byte limit decodes as a replacement
            // character.
            ShoutcastInfo info = ShoutcastInfo.parse(
                    new String(page, 0, length, StandardCharsets.UTF_8));
            if (info == null)
                error = -3;
            return info;
        } catch (IOException e) {
            // A malformed URL can never yield a page, so it counts as -1; other I/O failures such
            // as a refused connection or a timeout may pass and give -2.
            error = e instanceof MalformedURLException ? -1 : -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0)
            listener.onError(url, error);
        listener.onShoutcastInfo(info);
    }
}
