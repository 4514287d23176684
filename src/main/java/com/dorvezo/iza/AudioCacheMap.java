/*
 * Bookkeeping for downloaded audio keyed by URL, each entry holding status, size, saved flag, path
 * and file name. An access-ordered LinkedHashMap supplies the least-recently-used order, and its
 * eviction hook deletes the evicted entry's file. Setters create missing entries through item(),
 * so any write can evict; getters that call get also count as use. write and read share one binary
 * record layout, which the saver, loader and updater services use to persist a map.
 */
package com.dorvezo.iza;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL, in least recently used order. Every method is synchronized: the map
 * is used from the main thread, the screens' cache-sync tasks and the saver and updater threads.
 */
public class AudioCacheMap {
    /** Holds nothing: with a capacity of 0 every new entry is dropped as soon as it is added. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Both listeners may be null; the service attaches and detaches them. */
    DeleteListener deleteListener;
    CacheBinding.StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items;

    /**
     * Beyond capacity entries the least recently used one is dropped, and its cached file is
     * deleted; the outcome goes to the delete listener.
     */
    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        deleteListener = listener;
        // The third argument true selects access order: get, put and computeIfAbsent move an entry
        // to the end, so iteration runs from least to most recently used, and removeEldestEntry is
        // asked after every insertion.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: adding a third key makes size 3 and the eldest entry
                // goes; with capacity 0 the new entry is itself the eldest and is removed at once.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only saved entries with a path have a file to delete; unsaved ones are dropped
                // without touching the disk, and the entry goes whether or not the delete
                // succeeded.
                if (item.saved && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(eldest.getKey(), item.path, deleted);
                }
                return true;
            }
        };
    }

    /** The entry for key, added with status NONE when missing. */
    private CacheItem item(String key) {
        // Inserting may evict another entry; on a map with capacity 0 the returned item is not
        // kept, so writes to it are lost.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /** The status listener hears only real changes. */
    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        CacheItem.Status old = item.status;
        item.status = status;
        // Callers hold the map lock, so the listener runs on the calling thread with the lock
        // held.
        if (old != status && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, item(key), status);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        changeStatus(key, item, status);
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** The file name is the path's last segment. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * The entry's path. A key with no entry is taken as a file name in the cache directory, which
     * is how the screens look up a CacheItem.fileName; an empty key gives "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        // Example: key "song.mp3" with no entry gives the cache directory path joined with
        // "song.mp3".
        return key == null || key.length() == 0 ? "" : new File(getDirectory(), key).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A path in the cache directory named after the URL's last segment that neither exists nor
     * belongs to another entry; "-1", "-2"... go before the extension until one is free. The file
     * itself is not created.
     */
    public synchronized String createPath(String key) {
        String name = key.replaceAll("[?#].*", "");
        // The last path segment is kept and every character other than letters, digits,
        // underscore, dot and hyphen becomes "_", giving "My_Song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        if (name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem: ".mp3" has no extension and becomes ".mp3-1"
        // when taken.
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // With stem "My_Song" and extension ".mp3" the tries go My_Song.mp3, My_Song-1.mp3,
        // My_Song-2.mp3 and on, since n starts at 1.
        for (int n = 1; file.exists() || isTaken(key, file.getPath()); n++)
            file = new File(getDirectory(), stem + "-" + n + ext);
        return file.getPath();
    }

    private boolean isTaken(String key, String path) {
        // The key's own entry is skipped, so a path it already holds does not count as taken;
        // iterating the entry set does not change access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path))
                return true;
        return false;
    }

    /** The folder "audio" in the app's external files directory. */
    public String getDirectory() {
        return new File(NetworkPrefs.context.getExternalFilesDir(null), "audio").getPath();
    }

    /** The entry itself, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** NONE for an unknown key. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Copies other's entries into this map; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The two locks are taken one after the other and never together, so merges running in
        // both directions cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll keeps other's order, moves keys this map already had to the most recent end,
            // and may evict, deleting files, once capacity is passed.
            items.putAll(copy);
        }
    }

    /** Writes every entry: key, status name, saved flag, size and path. */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // The count comes first so read knows how many records follow; the field order below must
        // match read exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeInt(item.size);
            out.writeUTF(item.path);
        }
        // The buffer must be flushed because the stream is not closed here; the caller owns and
        // closes it.
        out.flush();
    }

    /** Adds the entries that write wrote. */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = item(key);
            // valueOf throws IllegalArgumentException for a status name this build does not know.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.size = in.readInt();
            // setPath also derives fileName, which the file does not store.
            setPath(key, in.readUTF());
        }
    }
}
