package com.galberia.wizkidnyimbozotempya;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, oldest first, holding at most its capacity. Its
 * methods are synchronized, since the cache services read it on their own threads.
 */
final class AudioCacheMap {
    /**
     * The listener hears of each file deleted for an entry dropped past the capacity, and whether
     * the delete worked.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * An empty map that stands for no cache.
     */
    static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusCallback.StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion order, with no reordering on access: the iterator always starts at the oldest key
     * added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the key, added when unknown; an entry added past the capacity drops the
     * oldest, whose file is deleted.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            // The new key sits last, so only older keys go first. With capacity 2 and a third key
            // added, the first key is dropped.
            while (items.size() > capacity && oldest.hasNext()) {
                Map.Entry<String, CacheItem> dropped = oldest.next();
                oldest.remove();
                File file = new File(dropped.getValue().path);
                // An empty path means the entry never had a file, so no delete is tried and the
                // listener is not told.
                if (dropped.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(dropped.getKey(), dropped.getValue().path, deleted);
                    }
                }
            }
        }
        return item;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, an unknown key gives null here.
        return item != null ? item.status : null;
    }

    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean known = items.containsKey(key);
        CacheItem item = entry(key);
        CacheItem.CacheItemStatus old = item.status;
        item.status = status;
        // The listener fires for a new key or a changed status. Setting the same status again is
        // silent.
        if ((!known || old != status) && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * This replaces the parts with size new parts, all READY. Size 0 gives no parts, and a
     * negative size throws.
     */
    synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        item.parts = new CacheItem.CacheItemStatus[size];
        for (int i = 0; i < size; i++) {
            item.parts[i] = CacheItem.CacheItemStatus.READY;
        }
    }

    synchronized void setStatusAt(String key, int index, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(key);
        // An index out of range is ignored without an error.
        if (index >= 0 && index < item.parts.length) {
            item.parts[index] = status;
        }
    }

    /**
     * An unknown key counts as not downloaded, and is not added.
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized String getPath(String key) {
        // Because this goes through getItem, an unknown key gives the empty item's path.
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * The cache folder, under the platform's music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "wizkidnyimbozotempya").getAbsolutePath();
    }

    /**
     * The name of the file for a URI: its last segment, made safe, after a hash of the whole URI
     * so that two URIs with the same last segment get two files.
     */
    String getFileName(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + last;
    }

    String createPath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * Takes the other map's entries; they win over this map's own.
     */
    void merge(AudioCacheMap other) {
        // The two locks are never held at once, so two maps merging each other cannot deadlock.
        // The entries are copied through JSON, so no CacheItem is shared.
        JSONObject entries;
        synchronized (other) {
            entries = other.toJson();
        }
        synchronized (this) {
            // A key already here keeps its place in the order. New keys are added last and may
            // drop the oldest.
            readJson(entries);
        }
    }

    /**
     * The map as one JSON object: each URI to its path, downloaded flag, status and parts.
     */
    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONArray parts = new JSONArray();
                // Every entry needs a parts array and a status here, or this throws
                // NullPointerException.
                for (CacheItem.CacheItemStatus part : item.parts) {
                    parts.put(part.name());
                }
                json.put(entry.getKey(), new JSONObject().put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name()).put("parts", parts));
            }
        } catch (JSONException e) {
            // These puts are not expected to fail, so a failure is raised unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Adds the entries of a JSON object that toJson wrote.
     */
    synchronized void readJson(JSONObject json) {
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject read = json.getJSONObject(key);
                // entry() runs before the fields are set, so a new key may drop the oldest entry
                // and delete its file.
                CacheItem item = entry(key);
                item.path = read.getString("path");
                item.downloaded = read.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name, and callers treat
                // it as a read error.
                item.status = CacheItem.CacheItemStatus.valueOf(read.getString("status"));
                JSONArray parts = read.getJSONArray("parts");
                item.parts = new CacheItem.CacheItemStatus[parts.length()];
                for (int i = 0; i < parts.length(); i++) {
                    item.parts[i] = CacheItem.CacheItemStatus.valueOf(parts.getString(i));
                }
            }
        } catch (JSONException e) {
            // Entries read before the bad one stay in the map.
            throw new IllegalArgumentException(e);
        }
    }
}
