/*
 * Keeps a fixed, ordered list of AudioItems with a cursor that next and previous move through
 * step. The cursor follows either item order or a shuffled order of indexes, and it wraps only
 * under ALL_TRACKS. PlaylistExpander collects items from resource arrays, puts the entries of an
 * M3U file from assets or HTTP in place of each playlist entry, and build copies the items into a
 * new Playlist. PlaylistLoader saves a Playlist as one JSON object with a timestamp and reads it
 * back through load and then toPlaylist. Both helpers keep volatile state, because they run on a
 * worker thread while the main thread may cancel them.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor and repeat and shuffle modes. Playlists are made by a
 * {@link PlaylistExpander} from the app's four track resource arrays, or read back from a JSON
 * file by a {@link PlaylistLoader}. An activity and AudioService may share one instance.
 */
public class Playlist {
    /** Identity key, e.g. "Audio583566/playlist_0"; isSameAs compares it. */
    public String id;
    /** Descriptive fields, kept through expansion and saving. */
    public String name, title, description, imageUrl, author, version, category, trackTypes;
    /** Asset uris are relative to this folder of the APK's assets. */
    public String folder;
    /** The class name of the activity that made the list. */
    public String activityClassName;
    /**
     * May be null; toJson then leaves the key out, and fromJson keeps it null.
     */
    public ExpandType expandType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A copy of the player's state, which the current row shows. Never null. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * This class never changes the list after construction, so size() stays fixed for the
     * playlist's life.
     */
    private final List<AudioItem> items;
    /** -1 while no track is chosen. */
    private volatile int currentIndex = -1;
    /** The play order while shuffleMode is SHUFFLE: item indexes, made by shuffle(). */
    private List<Integer> shuffled;

    /**
     * Only build and fromJson create playlists, and each hands over a list of its own.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Returns null both for an index out of range and for an item without a uri.
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Accepts any value without checking. An index out of range reads as no current track in
     * getCurrentItem, and step then starts at position 0.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Example: with currentIndex -1, isCurrentIndex(-1) is false, so no row is marked while no
        // track is chosen.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        // Matches with AudioItem.isSameAs, not equals, and stops at the first match, so a later
        // duplicate is never returned.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same playlist by id, whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Holds the same tracks in the same order; false for null. */
    public boolean sameContent(Playlist other) {
        // Compares item by item in list order, so the same tracks in a different order do not
        // match.
        if (other == this)
            return true;
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Makes a new random play order, followed while shuffleMode is SHUFFLE. The current track
     * comes first, so the one playing goes on and the others follow in random order.
     */
    public void shuffle() {
        // Example: with four items and currentIndex 2, the indexes 0, 1 and 3 are shuffled, say to
        // 3, 0, 1, and 2 is put in front, giving 2, 3, 0, 1. With no valid current track, all
        // indexes are shuffled and none is put in front.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        // Replaces the whole order, so the next step goes on from the current track, which now
        // stands first.
        shuffled = order;
    }

    /**
     * Moves the cursor to the next track of the play order. A COMPLETED track is played again
     * under ONE_TRACK. Past the end the cursor wraps to the start only under ALL_TRACKS; otherwise
     * it stays and false is returned. With no current track the first one is chosen.
     */
    public boolean next(AdvanceReason reason) {
        // Only a track that ended by itself is repeated. A MANUAL press under ONE_TRACK still
        // moves on, and staying in place counts as success.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    /** Moves the cursor back; before the start it wraps to the end only under ALL_TRACKS. */
    public boolean previous() {
        // Shares step with next, so the shuffle order and the rule for having no current track
        // apply to both alike.
        return step(-1);
    }

    private boolean step(int delta) {
        // An empty list never moves the cursor and reports false.
        int n = items.size();
        if (n == 0)
            return false;
        List<Integer> order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is made on first use, which includes after a load because shuffled is not
            // saved, and again whenever its length no longer matches.
            if (shuffled == null || shuffled.size() != n)
                shuffle();
            order = shuffled;
        }
        // pos is the cursor's place in the play order: the index itself when sequential, or its
        // position in the shuffled list.
        int pos = order == null ? currentIndex : order.indexOf(currentIndex);
        // With no valid current track, delta is ignored and position 0 is chosen, so previous()
        // also starts at the first track of the order.
        int p = isValidIndex(currentIndex) ? pos + delta : 0;
        if (p < 0 || p >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Because delta is 1 or -1, p is -1 or n here: with 5 items, 5 wraps to 0 and -1 wraps
            // to 4.
            p = (p + n) % n;
        }
        // Example: with the shuffled order 2, 3, 0, 1 and currentIndex 0, pos is 2, p is 3, and
        // the new currentIndex is 1.
        currentIndex = order == null ? p : order.get(p);
        return true;
    }

    /** True when the track types hold a playlist file, whose entries come only by expanding it. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        // Entries are paired by position up to the end of the shorter array; a PLAYLIST type with
        // an empty file name does not count.
        String[] types = context.getResources().getStringArray(typesArr);
        String[] files = context.getResources().getStringArray(filesArr);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST && !files[i].isEmpty())
                return true;
        return false;
    }

    /** Playlists shared with the service are merged on the main thread only. */
    public static void checkState() {
        // A thread with no Looper gets null from myLooper, so it fails this check as well.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are merged on the main thread");
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields such as an unset title or
     * expandType are absent from the file, and fromJson's optString and has calls allow for this.
     * Neither playerState nor the shuffled order is written, so a loaded playlist starts Stopped
     * and makes a new shuffle on first use.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        // The modes are stored by name, so renaming a constant makes valueOf fail on files saved
        // before the rename.
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("imageUrl", imageUrl).put("author", author)
                .put("version", version).put("category", category).put("trackTypes", trackTypes)
                .put("folder", folder).put("activityClassName", activityClassName)
                .put("expandType", expandType == null ? null : expandType.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", array);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        // items, each item's uri and type, shuffleMode and repeatMode are required; a missing one
        // throws JSONException, which toPlaylist turns into an IOException.
        JSONArray array = o.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject a = array.getJSONObject(i);
            AudioItem item = new AudioItem(a.getString("uri"), a.optString("title", null),
                    a.optString("description", null), AudioItem.TrackType.valueOf(a.getString("type")));
            item.artist = a.optString("artist", null);
            item.album = a.optString("album", null);
            item.year = a.optString("year", null);
            items.add(item);
        }
        Playlist p = new Playlist(items);
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.title = o.optString("title", null);
        p.description = o.optString("description", null);
        p.imageUrl = o.optString("imageUrl", null);
        p.author = o.optString("author", null);
        p.version = o.optString("version", null);
        p.category = o.optString("category", null);
        p.trackTypes = o.optString("trackTypes", null);
        p.folder = o.optString("folder", null);
        p.activityClassName = o.optString("activityClassName", null);
        // Optional, because toJson leaves the key out when expandType is null.
        if (o.has("expandType"))
            p.expandType = ExpandType.valueOf(o.getString("expandType"));
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        // A file without currentIndex loads with no current track.
        p.currentIndex = o.optInt("currentIndex", -1);
        return p;
    }

    /**
     * Each line loses every byte order mark character and its surrounding whitespace, so a UTF-8
     * file saved with a BOM parses like one without. Closing the reader also closes the stream
     * that was passed in.
     */
    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; )
                lines.add(line.replace("\uFEFF", "").trim());
        }
        return lines;
    }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only COMPLETED advances in next; ALL_TRACKS lets step wrap in both
     * directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user's press, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How a list was made: AUTOMATIC lists are built by the app from its resource arrays. */
    public enum ExpandType { AUTOMATIC }

    /**
     * Builds a Playlist from track arrays, expanding playlist-file entries into their tracks.
     * Activities build with the Context constructor, the managers with (id, name) on their worker
     * thread, where cancel() may be called from the main thread.
     */
    public static class PlaylistExpander {
        /** The assets folder of the bundled tracks and playlist files. */
        static final String FOLDER = "audio";
        /** Kept from the activity side, so a manager's expander can read asset playlist files. */
        private static Context appContext;

        public String id, name, title, description, imageUrl, author, version, category, trackTypes;
        public String activityClassName;
        public ExpandType expandType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Grows with each addTracks call; build copies it rather than sharing it, so later
         * additions do not change a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, like cancelled, because the worker thread writes it while the main thread may
         * read it.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Stores the application context in the static field, so expanders made later with
            // (id, name), which have no context, can still open asset playlist files.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            // Leaves appContext as the last Context constructor set it; before any such call,
            // asset playlist files fail with an IOException.
            this.id = id;
            this.name = name;
        }

        /**
         * The titles, descriptions and types arrays must have at least as many entries as files,
         * because addTracks indexes them by the files' positions.
         */
        public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per entry. A "playlist" entry is an M3U file, an asset path or an http URL,
         * whose entries are added in its place with the entry's description. A file that cannot
         * be read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // cancel() stops the loop between entries. The state still becomes FINISHED, but
                // build sees the cancel flag and returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST)
                        addPlaylistFile(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                state = PlaylistLoader.LoadState.FINISHED;
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        /**
         * Reads a plain M3U file: lines not starting with '#' are entries, and "#EXTINF:length,Title"
         * titles the next one. URL entries are remote files; other entries are assets of the same
         * folder, or, in a playlist read over HTTP, addresses relative to the playlist's own.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            InputStream in;
            // Only http and https addresses are fetched; every other name is opened under the
            // audio folder of the assets.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Connect and read timeouts are 15 seconds each, and any status other than 200 is
                // an IOException, so the whole expansion fails.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                in = connection.getInputStream();
            } else if (appContext == null) {
                throw new IOException("No context to read the asset " + file);
            } else {
                in = appContext.getAssets().open(FOLDER + "/" + file);
            }
            String title = null;
            for (String line : readLines(in)) {
                // A cancel seen between lines ends reading early; build then returns null, so the
                // partial items never reach a playlist.
                if (cancelled)
                    return;
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: the line #EXTINF:215,Evening Song gives the title Evening Song; a
                    // line without a comma clears the title.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Only entries of a remote playlist are resolved against its address: a
                    // relative line such as a.mp3 becomes a file in the same remote folder, while
                    // a full URL stays as it is.
                    if (file.contains("://"))
                        line = new URL(new URL(file), line).toString();
                    // Without an #EXTINF title, the last path segment becomes the title, so
                    // tracks/a.mp3 gives a.mp3. An entry is REMOTE when it contains ://, otherwise
                    // ASSET, and every entry gets the description of the playlist entry.
                    items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                            description, line.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                    // An #EXTINF title applies only to the next entry.
                    title = null;
                }
            }
        }

        /** Null when cancelled or when a playlist file could not be read. */
        public Playlist build() {
            // A failure outranks the items read before it, so a partly expanded playlist is never
            // built.
            if (cancelled || state == PlaylistLoader.LoadState.FAILED)
                return null;
            // The copy keeps this expander's list to itself; the new playlist starts with no
            // current track and the player state Stopped.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.title = title;
            p.description = description;
            p.imageUrl = imageUrl;
            p.author = author;
            p.version = version;
            p.category = category;
            p.trackTypes = trackTypes;
            p.activityClassName = activityClassName;
            p.expandType = expandType;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.folder = FOLDER;
            return p;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public void cancel() {
            // The worker loops read this flag between entries and between lines, so a cancel takes
            // effect at the next check, not at once.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, or loads one back. The managers cancel
     * a load by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        /**
         * RUNNING moves to FINISHED or FAILED; nothing in this class sets CANCELLED, which the
         * managers set.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because the main thread writes CANCELLED while a worker thread runs load or
         * save.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The time the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Null for the no-argument constructor, which is meant for load; save needs a playlist to
         * write.
         */
        private final Playlist playlist;
        /**
         * load sets it and toPlaylist turns it into a Playlist, so load must run first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; toPlaylist then makes the Playlist. */
        public void load(Context context, String file) throws IOException {
            // A missing file or a file without a timestamp sets FAILED and throws an IOException;
            // a successful read sets FINISHED unless a cancel came in meanwhile.
            state = LoadState.RUNNING;
            try {
                json = new JSONObject(String.join("\n",
                        readLines(new FileInputStream(new File(context.getFilesDir(), file)))));
                timestamp = json.getLong("timestamp");
                finish();
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        /** Writes the playlist, its items and modes, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(context.getFilesDir(), file)), StandardCharsets.UTF_8)) {
                // The timestamp is taken before writing, so this field equals the value stored in
                // the file.
                timestamp = System.currentTimeMillis();
                writer.write(playlist.toJson().put("timestamp", timestamp).toString());
                finish();
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        /**
         * Throws an IOException if no load has parsed a file yet; errors while reading the items
         * are reported as an IOException too.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (json == null)
                throw new IOException("No playlist loaded");
            try {
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private void finish() {
            // Only RUNNING becomes FINISHED, so a CANCELLED set by a manager during the work is
            // kept.
            if (state == LoadState.RUNNING)
                state = LoadState.FINISHED;
        }

        private IOException fail(Exception e) {
            // Overwrites any state, CANCELLED included, and returns an IOException for the caller
            // to throw.
            state = LoadState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
