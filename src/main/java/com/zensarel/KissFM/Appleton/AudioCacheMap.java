package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem (status, saved, path, progress). Its statusListener
 * hears each status change and its deleteListener each file it deletes. The methods are
 * synchronized, so the screen's background task and the services' worker threads can share a map.
 */
public class AudioCacheMap {
    interface DeleteListener {
        /**
         * source is the source whose cached file was deleted, path that file.
         */
        void onDeleted(String source, String path, boolean success);
    }

    /**
     * Stands for no cache; the service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile CacheLoader.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of a source, created when missing. A null source gets a detached item.
     */
    private CacheItem entry(String source) {
        CacheItem item = source != null ? items.get(source) : null;
        if (item == null) {
            item = new CacheItem();
            if (source != null) {
                items.put(source, item);
            }
        }
        return item;
    }

    void setStatus(String source, CacheItem.CacheStatus status) {
        if (source == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(source);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock, on the caller's thread.
        CacheLoader.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(source, status);
        }
    }

    synchronized void setSaved(String source, boolean saved) {
        entry(source).saved = saved;
    }

    synchronized void setProgress(String source, int progress) {
        entry(source).progress = progress;
    }

    synchronized void setPath(String source, String path) {
        entry(source).filePath = path != null ? path : "";
    }

    synchronized boolean hasItem(String source) {
        return source != null && items.containsKey(source);
    }

    synchronized CacheItem getItem(String source) {
        CacheItem item = source != null ? items.get(source) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String source) {
        return getItem(source).status;
    }

    synchronized boolean isItemCached(String source) {
        return getItem(source).saved;
    }

    synchronized String getCachePath(String source) {
        return getItem(source).filePath;
    }

    /**
     * The cache folder on external storage (it is not created here).
     */
    String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zensarel.KissFM.Appleton/cache/audio").getPath();
    }

    /**
     * A file in the cache folder named after the source's last path segment, with a hash of the
     * whole source before the extension, e.g. ".../song_1a2b3c4d.mp3". The same source always
     * gives the same path.
     */
    String createPath(String source) {
        String name = source != null ? Uri.parse(source).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            dot = name.length();
        }
        String hash = Integer.toHexString(String.valueOf(source).hashCode());
        return new File(getCacheDir(), name.substring(0, Math.min(dot, 100)) + "_" + hash + name.substring(dot)).getPath();
    }

    /**
     * Puts copies of the other map's entries in this one, replacing its own. A replaced entry's
     * saved file that the winner does not point to is deleted and deleteListener told; a winner
     * with no path of its own keeps that file instead (path and saved), so no download is lost.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> winners = other.copyItems();
        Map<String, String> orphans = new HashMap<String, String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : winners.entrySet()) {
                CacheItem winner = e.getValue();
                CacheItem old = items.put(e.getKey(), winner);
                if (old != null && old.saved && old.filePath.length() > 0) {
                    if (winner.filePath.length() == 0) {
                        winner.filePath = old.filePath;
                        winner.saved = true;
                    } else if (!winner.filePath.equals(old.filePath)) {
                        orphans.put(e.getKey(), old.filePath);
                    }
                }
            }
        }
        for (Map.Entry<String, String> e : orphans.entrySet()) {
            File file = new File(e.getValue());
            DeleteListener listener = deleteListener;
            if (file.exists()) {
                boolean success = file.delete();
                if (listener != null) {
                    listener.onDeleted(e.getKey(), e.getValue(), success);
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.saved = e.getValue().saved;
            item.status = e.getValue().status;
            item.filePath = e.getValue().filePath;
            item.progress = e.getValue().progress;
            copy.put(e.getKey(), item);
        }
        return copy;
    }

    /**
     * Writes the entry count, then per entry: source, path, saved, status name, progress.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.saved);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote into this map, without telling the listeners. An unknown status
     * name reads as NONE.
     */
    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = entry(in.readUTF());
            item.filePath = in.readUTF();
            item.saved = in.readBoolean();
            String status = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheStatus.NONE;
            }
            item.progress = in.readInt();
        }
    }

    /**
     * Reads a cache file of the app's files folder into a new map; FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes the map to a cache file of the app's files folder, replacing it.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
