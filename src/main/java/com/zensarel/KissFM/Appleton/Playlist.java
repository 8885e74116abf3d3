/*
 * Holds an ordered list of AudioItems with a current index, play order and repeat mode, and moves
 * through it with advance and previous. PlaylistExpander builds a playlist from string-array
 * resources named by the key's prefix. PlaylistLoader saves a playlist as JSON and reads it back,
 * and the constructor takes its fields from the loader's parsed JSON. setCurrent, advance and
 * previous only ever set an index inside the list. Both helpers stop their loops once their
 * volatile state becomes CANCELLED.
 */
package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and repeat mode.
 */
public class Playlist {

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for the next track, or the playing one ended.
     */
    public enum Advance { MANUAL, TRACK_ENDED }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    String playlistId;
    /**
     * "<array prefix>/<playlist id>": the prefix names the track arrays the playlist is built from.
     */
    String key;
    String title;
    String folder;
    String ownerClass;
    String sourceFile;
    int options;
    Order order = Order.SEQUENTIAL;
    Repeat repeatMode = Repeat.OFF;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    List<AudioItem> items = new ArrayList<AudioItem>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current item, as in a new empty playlist.
     */
    private int current = -1;

    Playlist() {}

    /**
     * The playlist a loader has read. The context is the manager's calling form; the saved JSON
     * holds everything.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // A missing order, repeatMode, expandMode, items or item type, or an unknown enum name,
        // becomes IllegalStateException; optional strings absent from the JSON read back as null.
        try {
            JSONObject json = loader.json;
            playlistId = json.optString("playlistId", null);
            key = json.optString("key", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            ownerClass = json.optString("ownerClass", null);
            sourceFile = json.optString("sourceFile", null);
            options = json.optInt("options");
            order = Order.valueOf(json.getString("order"));
            repeatMode = Repeat.valueOf(json.getString("repeatMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.optString("title", null), object.optString("description", null),
                        object.optString("path", null), AudioItem.Type.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
            // A file without current falls back to 0, or to -1 when there are no items.
            current = json.optInt("current", items.isEmpty() ? -1 : 0);
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException("Saved playlist not readable", e);
        }
    }

    /**
     * Whether the context's saved playlist file, "<screen>_playlist.json", exists.
     */
    static boolean isSaved(Context context) {
        // E.g. a context of class MainActivity looks for MainActivity_playlist.json among the
        // app's private files.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        // A null items list counts as empty, so index checks return false instead of throwing.
        return items == null ? 0 : items.size();
    }

    int currentIndex() {
        return current;
    }

    void setCurrent(int index) {
        // An out-of-range index is ignored, leaving the current item as it was.
        if (isValidIndex(index)) {
            current = index;
        }
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem currentItem() {
        return itemAt(current);
    }

    String pathAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.path : null;
    }

    /**
     * Whether the item at index is the current one, the one a player would be playing.
     */
    boolean canPlayFrom(int index) {
        return isValidIndex(index) && index == current;
    }

    /**
     * The same playlist: equal key and id, whatever the items.
     */
    boolean matches(Playlist other) {
        // Two playlists with null key and null id also match.
        return other != null && EqualityUtils.areEqual(key, other.key) && EqualityUtils.areEqual(playlistId, other.playlistId);
    }

    /**
     * Moves to the next track by the order and, when a track ended, the repeat mode. Returns false,
     * leaving the current track, when a track ended at the end of the list with repeat off.
     */
    boolean advance(Advance how) {
        int size = size();
        if (size == 0) return false;
        // Repeating one track keeps the index only when a track ended; a MANUAL advance still
        // moves on.
        if (how == Advance.TRACK_ENDED && repeatMode == Repeat.ONE_TRACK) {
            return true;
        }
        int next;
        // Shuffle redraws until it differs from the current index, so with more than one track the
        // same one is never picked twice in a row; a single track takes the sequential step.
        if (order == Order.SHUFFLE && size > 1) {
            do {
                next = random.nextInt(size);
            } while (next == current);
        }
        else {
            next = current + 1;
        }
        // Only the sequential step can pass the end: e.g. size 3, current 2 gives next 3, which
        // returns false for TRACK_ENDED with repeat OFF and otherwise wraps to 0.
        if (next >= size) {
            if (how == Advance.TRACK_ENDED && repeatMode == Repeat.OFF) {
                return false;
            }
            next = 0;
        }
        current = next;
        return true;
    }

    void previous() {
        int size = size();
        if (size > 0) {
            // Wraps backwards: from 0, or from -1 when nothing is current, to the last item, e.g.
            // 3 for four items.
            current = current <= 0 ? size - 1 : current - 1;
        }
    }

    /**
     * Reads a saved playlist from the app's files and writes one there, as JSON.
     */
    static final class PlaylistLoader {
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED and the read loop sees it.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {}

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a damaged one.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel check stops the copy between reads; the bytes read so far are
                    // still parsed below.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // Decoded as UTF-8 to match the bytes write produces.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // Built and discarded only to check that the JSON makes a whole playlist; its
                // IllegalStateException becomes the IOException below.
                new Playlist(this, context);
            }
            catch (IOException | JSONException | IllegalStateException e) {
                // A cancelled load keeps CANCELLED rather than FAILED, here and at LOADED below.
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException("Damaged playlist " + filename, e);
            }
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Needs a loader made with a playlist. Null string fields are dropped by JSONObject.put
         * and read back as null through optString; the timestamp written here is what load reads.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", System.currentTimeMillis());
                object.put("playlistId", playlist.playlistId);
                object.put("key", playlist.key);
                object.put("title", playlist.title);
                object.put("folder", playlist.folder);
                object.put("ownerClass", playlist.ownerClass);
                object.put("sourceFile", playlist.sourceFile);
                object.put("options", playlist.options);
                object.put("order", playlist.order.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("expandMode", playlist.expandMode.name());
                // Saved so a reloaded playlist resumes at the same item.
                object.put("current", playlist.current);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                object.put("items", array);
                out.write(object.toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and types.
     */
    static final class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that cancel from another thread stops the build loop.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String playlistId;
        String key;
        String title;
        String folder;
        String sourceFile;
        String ownerClass;
        int options;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        Order order = Order.SEQUENTIAL;
        Repeat repeatMode = Repeat.OFF;
        private Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * For build(): the key names the arrays, and a null id is taken from the key.
         */
        PlaylistExpander(String playlistId, String key) {
            this.playlistId = playlistId;
            this.key = key;
        }

        /**
         * build() reads resources through this context, so it must be set before build is called.
         */
        PlaylistExpander withContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The playlist of the arrays named by the key's prefix, e.g. "Radio236352_track_files".
         */
        Playlist build() {
            // The key needs a '/': without one, indexOf returns -1 and substring(0, -1) throws.
            // E.g. key "Radio/7" gives prefix "Radio", id "7" when none was set, and the arrays
            // Radio_track_files, Radio_track_titles and so on.
            int slash = key.indexOf('/');
            if (playlistId == null) {
                playlistId = key.substring(slash + 1);
            }
            String prefix = key.substring(0, slash);
            return build(array(prefix + "_track_files"), array(prefix + "_track_titles"),
                    array(prefix + "_track_descriptions"), array(prefix + "_track_types")).finish();
        }

        private String[] array(String name) {
            Resources resources = context.getResources();
            // An unknown array name gives identifier 0, for which getStringArray throws
            // Resources.NotFoundException.
            return resources.getStringArray(resources.getIdentifier(name, "array", context.getPackageName()));
        }

        PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // types must be at least as long as files, while shorter titles or descriptions leave
            // null fields. A cancel stops the loop with the items added so far, and items
            // accumulate across calls.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null,
                        files[i], AudioItem.Type.from(types[i])));
            }
            return this;
        }

        Playlist finish() {
            // A cancelled expander stays CANCELLED, yet still returns a playlist of the items
            // built so far.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.key = key;
            playlist.title = title;
            playlist.folder = folder;
            playlist.sourceFile = sourceFile;
            playlist.ownerClass = ownerClass;
            playlist.options = options;
            playlist.expandMode = expandMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // A copy, so later builds on this expander do not change the returned playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            // The first item becomes current, or -1 for an empty list.
            playlist.current = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
