/*
 * Hands readTags a step that points its retriever at the URL, then passes the resulting TrackInfo
 * to the LoadCallback in onPostExecute.
 */
package com.dorvezo.iza;

import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file from its URL.
 */
final class StreamInfoFetchTask extends InfoTask<String, TrackInfo> {
    private final LoadCallback callback;

    StreamInfoFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // The empty header map sends the request with no extra headers.
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
