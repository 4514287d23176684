/*
 * Holds the cache state of one track: its status, whether its file is saved, a size, and the
 * file's path and name.
 */
package com.dorvezo.iza;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URL. The fields are read directly by
 * the screens' cache-sync tasks; they are written only through the map.
 */
public class CacheItem {
    /** The names are sent as the STATUS extra of STATUS_CHANGE broadcasts. */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every new item starts as NONE with nothing saved, and that includes each empty()
     * placeholder.
     */
    public Status status = Status.NONE;
    /** True while the audio file of this item is on disk. */
    public boolean saved;
    public int size;
    /** The full path of the cached file, and its last segment; both "" until a path is set. */
    public String path = "", fileName = "";

    /** A fresh item each time, so no caller can change another caller's placeholder. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
