/*
 * Keeps a bounded, insertion-ordered table of cache entries keyed by track URI, persists it with
 * Java serialization, and resolves entries' bare file names against one directory shared by all
 * maps. Every setter goes through entry(), which creates a missing entry through put(); put()
 * enforces the size by dropping the oldest entries and deleting their files. Status changes reach
 * statusListener after the lock is released, while file deletions reach deleteListener while it is
 * still held. mergeWith and load also store through put, so the bound and the deletions apply to
 * them.
 */
package com.miritix.amakyedede;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track's URI). The saver and updater use a map on
 * their worker threads while the service changes it on the main thread, so every access holds the
 * map's lock. Entry files live in one cache directory, set by AudioCacheService; entries hold only
 * the bare file name.
 */
public class AudioCacheMap {
    /**
     * Told when the map itself deletes an entry's file: the oldest entry is dropped, with its
     * file, once the map holds more entries than its size.
     */
    public interface DeleteListener {
        void deleted(String key, String diskPath, boolean isDeleted);
    }

    /**
     * A shared empty map; it never stores an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The directory of every entry's file; "" until AudioCacheService sets it
    private static volatile String cacheDirectory = "";

    // Listeners are not saved with the map; the service attaches its own
    public volatile DeleteListener deleteListener;
    /**
     * Each listener is read once into a local before the null check, so the check and the call see
     * the same one even if another thread changes the field.
     */
    public volatile AudioCacheControl.StatusListener statusListener;

    // The most entries kept; the oldest entries are dropped beyond it
    private final int size;

    // Entries in the order they were added
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Set the directory that holds the files of every map
     */
    static void setCacheDirectory(File directory) {
        cacheDirectory = directory.getAbsolutePath();
    }

    /**
     * Store an entry, dropping the oldest ones (and their files) beyond the size. The shared EMPTY
     * map stores nothing.
     */
    private void put(String key, CacheItem item) {
        if (this == EMPTY) return;
        items.put(key, item);
        // An existing key keeps its place when put again, so oldest means first added, not least
        // recently changed. Example with size 2 holding a and b: putting c drops a and deletes a's
        // file if it exists.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = getFilePath(entry.getValue().fileName);
            DeleteListener listener = deleteListener;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                // The listener runs while the map's lock is held, so it must not wait on another
                // thread that needs this map; it is told only of files that existed, with
                // isDeleted saying whether the delete worked.
                if (listener != null) listener.deleted(entry.getKey(), path, deleted);
            }
        }
    }

    /**
     * The entry of key, created when missing
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Created through put, so adding an entry can evict the oldest one; on EMPTY the new
            // item is returned but not stored.
            put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheStatus status) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) listener.statusChanged(key, status);
    }

    /**
     * Copy the entries of other into this map; other's entries win.
     */
    public void mergeWith(AudioCacheMap other) {
        if (other == null || other == this) return;
        // other's entries are copied under its own lock first and stored under this lock
        // afterwards, so the two locks are never held together and two maps merging into each
        // other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // Called after the lock is released, so the listener may call back into this map without
        // holding up the saver and updater threads.
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setFlagged(String key, boolean flagged) {
        entry(key).flagged = flagged;
    }

    public synchronized void setFile(String key, String filename) {
        entry(key).fileName = filename;
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The path of key's file, or of a bare file name, in the cache directory; "" for a key
     * without a file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // Only bare names are accepted. A key with no entry is itself taken as the name, so a URL
        // key, which holds '/', gives an empty path, as does any name while no directory is set.
        // Example: a.mp3 with directory /x/cache gives /x/cache/a.mp3.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || cacheDirectory.length() == 0) {
            return "";
        }
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A bare file name for key, taken from the last segment of its URI, that no file in the cache
     * directory and no other entry has: "a.mp3", else "a-1.mp3", "a-2.mp3"...
     */
    public synchronized String generateUniqueFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(candidate, key); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Called with the lock held. A name is taken when a file of that name exists in the directory,
     * even the key's own file, or when another key's entry records it.
     */
    private boolean isTaken(String name, String key) {
        if (new File(cacheDirectory, name).exists()) return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Write the entries to file. The lock is held until the file is closed, so two saves of one
     * map never write the file at once.
     */
    public synchronized void save(File file) throws IOException {
        // Every CacheItem is written with Java serialization, so CacheItem must stay Serializable
        // and readable from files already saved.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(items);
        }
    }

    /**
     * Replace the entries with those saved in file
     */
    @SuppressWarnings("unchecked")
    public void load(File file) throws IOException, ClassNotFoundException {
        LinkedHashMap<String, CacheItem> loaded;
        // The file is read without the lock, so a slow read does not block other threads; a file
        // holding another type fails at the cast with ClassCastException and leaves the entries
        // untouched.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            loaded = (LinkedHashMap<String, CacheItem>) in.readObject();
        }
        synchronized (this) {
            items = new LinkedHashMap<String, CacheItem>();
            for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
