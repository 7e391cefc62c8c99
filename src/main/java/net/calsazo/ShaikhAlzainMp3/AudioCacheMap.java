/*
 * Keeps an access-ordered LinkedHashMap from episode address to CacheItem. Its removeEldestEntry
 * evicts entries past the capacity and deletes each evicted entry's file with a FileDeleteTask.
 * Public methods lock on the map. setStatus calls the status listener outside the lock, and
 * mergeFrom takes the other map's lock and then its own, never both at once. toJson and fromJson
 * convert the map to the cache file's form and back, keeping the recency order.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: a CacheItem per episode address (the key). It holds at most
 * capacity entries; when one more is added, the least recently used entry is dropped and its file
 * deleted, reported to fileDeleteCallback. Setters add the key when it is missing. Safe to use
 * from any thread.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that keeps nothing (capacity 0), standing for "no cache yet".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Added to a file path for the file that a download writes until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Read when a delete finishes rather than when it starts, so a callback set after the eviction
     * is still told.
     */
    public FileDeleteCallback fileDeleteCallback;
    /**
     * Told each time an entry's status changes to another value.
     */
    public CacheConnection.StatusListener statusListener;

    /**
     * In access order, every get or put of a key makes it the most recently used; containsKey does
     * not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteCallback fileDeleteCallback) {
        this.fileDeleteCallback = fileDeleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with capacity 2 and keys A then B, putting C
                // evicts A. With capacity 0 the entry just added is evicted at once, so EMPTY
                // never keeps anything.
                if (size() <= capacity) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = eldest.getValue().filePath;
                // A file that was never written needs no delete and gets no callback, but the
                // entry is still dropped.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            FileDeleteCallback callback = AudioCacheMap.this.fileDeleteCallback;
                            if (callback != null) {
                                callback.onFileDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock. The get refreshes the key's recency, and a missing key is added,
     * which may evict the least recently used entry.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry of key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets the shared empty item, so getters return defaults without adding the
        // key or changing recency.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).completed;
    }

    public synchronized void setCached(String key, boolean cached) {
        edit(key).completed = cached;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = edit(key);
            old = item.state;
            item.state = status;
        }
        CacheConnection.StatusListener listener = statusListener;
        // Only a real change notifies; setting the same status again is silent.
        if ((old != status) && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // The two steps take the lock separately, so another thread may see the new progress
        // before the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        edit(key).filePath = path;
    }

    /**
     * Where a download of key's file is written until it is complete, "" when key has no path.
     */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        // For example, a path ending in x.mp3 gives one ending in x.mp3.part.
        return path.isEmpty() ? "" : path + TEMP_SUFFIX;
    }

    /**
     * The app's cache folder on external storage, where it needs no permission.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.calsazo.ShaikhAlzainMp3/cache/audio").getPath();
    }

    /**
     * A file in the cache folder named after a hash of key, keeping the extension of its address
     * so players can tell the type.
     */
    public String createFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // nameUUIDFromBytes hashes the UTF-8 key, so the same address always gives the same name.
        // AudioItem relies on this to find a file through EMPTY.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        // For example, an address ending in ep1.mp3 gives the cache folder plus the name and .mp3,
        // while an address with no extension gives the bare name.
        return new File(getCacheDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    /**
     * Adds other's entries to this map; an entry of other replaces this map's entry of its key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The copy is taken under other's lock alone, so the two locks are never held
            // together. Copying does not change other's order.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Added entries become the most recent, in other's order, and may evict this map's
            // older entries.
            items.putAll(entries);
        }
    }

    /**
     * The form of a cache file: a JSON array of the entries, least recently used first.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration does not change the access order, so entries come out least recently used
        // first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("completed", item.completed)
                    .put("state", item.state.name()).put("filePath", item.filePath).put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * Reads a map written by toJson. An unknown state throws IllegalArgumentException.
     */
    public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.completed = entry.getBoolean("completed");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.filePath = entry.getString("filePath");
            item.progress = entry.getInt("progress");
            // Entries are put in file order, so the last one ends up most recent, matching what
            // toJson wrote. Entries beyond the capacity evict the earliest ones and delete their
            // files.
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
