/*
 * Holds the tag-reading step shared by the info tasks: subclasses do their work in doInBackground,
 * and readTags turns a data source into a TrackInfo.
 */
package com.dorvezo.iza;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A track-info fetch started by the wait dialog. The work runs off the main thread and the result
 * reaches the activity's listener from onPostExecute, on the main thread. After cancel(true)
 * (wait dialog cancelled, activity destroyed) nothing is delivered.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Tags of the data source that setSource gives a new retriever; null when the source can't be
     * read. The retriever is released either way.
     */
    static TrackInfo readTags(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            // A RuntimeException thrown while setting the source or while reading the tags gives
            // null.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release sits in its own try, so a failure there cannot replace the result
                // already returned.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
