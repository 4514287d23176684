/*
 * Opens one asset by its descriptor range, reads its tags through readTags and passes the result
 * to the callback.
 */
package com.dorvezo.iza;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the task closes the descriptor it is given.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final LoadCallback callback;

    AssetInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or throws.
        try (AssetFileDescriptor afd = afds[0]) {
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()));
        } catch (IOException e) {
            // An IOException, from reading or from closing, gives null, which the callback
            // receives as it is.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
