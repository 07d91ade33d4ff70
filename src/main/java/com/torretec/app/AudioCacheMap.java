/*
 * Keeps one cache entry per URI key in an access-ordered LinkedHashMap, so each read through
 * getItem and each write through item moves that key to the most recent end, and toJson lists the
 * keys from least to most recent. Every method that reads or writes entries holds the map's own
 * lock, and merge takes the other map's lock and then this one's, never both at once. A file path
 * comes from the key alone: a name-based UUID of its bytes, plus the stored or URI-derived
 * extension, in a folder under the JVM temp directory. fromJson rebuilds a map from the index file
 * without a delete callback.
 */
package com.torretec.app;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by URI. It is an LRU of at most maxSize entries: the least
 * recently used entry beyond that is dropped and, where it was downloaded, its file deleted and the
 * outcome reported through deleteCallback.
 */
public class AudioCacheMap {
  /**
   * Receives each downloaded entry the map evicts: its key, the file path derived for it, and
   * whether that file is gone afterwards.
   */
  public interface DeleteCallback {
    void onDelete(String key, String target, boolean deleted);
  }

  /**
   * One shared map that keeps nothing.
   */
  public static final AudioCacheMap RESTRICTED = new AudioCacheMap(0, null);

  /**
   * Called from setStatus only when a key's status really changes, while the map's lock is held;
   * when null, nothing is notified.
   */
  CacheStatusListener cacheStatusListener;
  DeleteCallback deleteCallback;
  /**
   * The third constructor argument, true, makes iteration follow access order, so get and put
   * reorder entries and the eldest entry is the least recently used. containsKey does not reorder.
   */
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int maxSize, DeleteCallback callback) {
    deleteCallback = callback;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after every insertion. With maxSize 0, as in RESTRICTED, the new entry is itself
        // the eldest and is removed at once, so item() returns an object the map no longer holds.
        if (size() <= maxSize) {
          return false;
        }
        // Only downloaded entries have a file to remove; other entries are dropped without a
        // callback.
        if (eldest.getValue().downloaded) {
          File file = new File(getPath(eldest.getKey(), eldest.getValue()));
          // Counts as deleted whenever the file no longer exists: if delete() returns false
          // because there was no file, exists() is false and deleted is true.
          boolean deleted = file.delete() || !file.exists();
          if (deleteCallback != null) {
            deleteCallback.onDelete(eldest.getKey(), file.getPath(), deleted);
          }
        }
        return true;
      }
    };
  }

  /**
   * Get-or-create is the only way keys are added, so any setter can insert an entry and evict the
   * eldest.
   */
  private CacheItem item(String key) {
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
   * Never returns null. A missing key yields a fresh CacheItem that is not stored, so changes made
   * to it are lost.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isDownloaded(String key) {
    return getItem(key).downloaded;
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
    CacheItem item = item(key);
    // Compares first, so repeated calls with the same status notify the listener only once.
    if (item.status != status) {
      item.status = status;
      if (cacheStatusListener != null) {
        cacheStatusListener.onStatusChanged(key, status);
      }
    }
  }

  public synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
    setProgress(key, progress);
    setStatus(key, status);
  }

  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  public synchronized String getExtension(String key) {
    String extension = getItem(key).extension;
    // A stored extension wins. Otherwise it is taken from the URI's last path segment: for
    // ".../song.mp3" the dot is at 4 and the result is "mp3", while a segment with no dot, or one
    // whose only dot is at 0 like ".ogg", gives "".
    if (extension.length() == 0) {
      String segment = Uri.parse(key).getLastPathSegment();
      int dot = segment != null ? segment.lastIndexOf('.') : -1;
      extension = dot > 0 ? segment.substring(dot + 1) : "";
    }
    return extension;
  }

  public synchronized void setExtension(String key, String extension) {
    item(key).extension = extension;
  }

  public String getFileName(String key) {
    return new File(getPath(key)).getName();
  }

  public String getPath(String key) {
    return getPath(key, getItem(key));
  }

  private String getPath(String key, CacheItem item) {
    String extension = item.extension.length() > 0 ? item.extension : getExtension(key);
    // The name is stable for a given key, since nameUUIDFromBytes always maps the same bytes to
    // the same UUID. When the extension is empty, no trailing dot is added.
    return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes())
        + (extension.length() > 0 ? "." + extension : "")).getPath();
  }

  /**
   * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
   */
  public void merge(AudioCacheMap other) {
    Map<String, CacheItem> entries;
    // Copies the entries under the other map's lock and then inserts them under this one's. The
    // two maps then share the same CacheItem objects, and putAll may evict this map's eldest
    // entries once it holds more than maxSize.
    synchronized (other) {
      entries = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(entries);
    }
  }

  /**
   * The entries, least recently used first, as the cache index file holds them.
   */
  synchronized JSONArray toJson() throws JSONException {
    JSONArray array = new JSONArray();
    // Iterating entrySet does not change access order, so writing the index leaves the LRU order
    // as it was.
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      array.put(new JSONObject()
          .put("uri", entry.getKey())
          .put("status", item.status.name())
          .put("progress", item.progress)
          .put("downloaded", item.downloaded)
          .put("extension", item.extension));
    }
    return array;
  }

  /**
   * Entries are replayed in file order, so the last ones end up most recent. If the file holds
   * more than maxSize entries, the earliest are evicted while loading, and the files of downloaded
   * ones are still deleted even without a callback.
   */
  static AudioCacheMap fromJson(JSONArray array, int maxSize) throws JSONException {
    AudioCacheMap map = new AudioCacheMap(maxSize, null);
    for (int i = 0; i < array.length(); i++) {
      JSONObject entry = array.getJSONObject(i);
      CacheItem item = map.item(entry.getString("uri"));
      // A missing status reads as READY. An unknown status name makes valueOf throw
      // IllegalArgumentException, not JSONException.
      item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "READY"));
      item.progress = entry.optInt("progress");
      item.downloaded = entry.optBoolean("downloaded");
      item.extension = entry.optString("extension");
    }
    return map;
  }
}
