package com.dorvezo.iza;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoFetchTask, on the main thread.
 */
interface LoadCallback {
    /**
     * info is null when the file's tags could not be read.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
