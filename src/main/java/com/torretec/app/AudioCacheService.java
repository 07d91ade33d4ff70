/*
 * Runs an Android service that holds an in-memory map of audio cache entries keyed by URI,
 * downloads audio files into the map's directory, and loads and saves the map to named cache files
 * through helper services that report back over local broadcasts. onStartCommand and the public
 * methods start work, and four inner receivers apply each helper's result to the current map
 * (cacheMap, belonging to currentFile). A static registry maps cache file names to maps and
 * outlives any single service instance. Each enqueued download raises activeDownloads and keeps
 * the service in the foreground, and when the count falls back to zero the current map is saved if
 * it changed and the foreground notification is removed. The savingFile and loadingFile markers
 * stop a second save or load of the same name, and queuedFile is loaded once a running save ends.
 */
package com.torretec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torretec.app.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors delegate to cacheMap and return empty or false defaults while it is null,
 * which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

  /**
   * Capacity passed to maps built in onCreate (through getDefaultCacheSize) and in setCurrentFile.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Used only by the field initializer below; it has the same value as DEFAULT_CACHE_SIZE, so
   * every map this class builds gets 1024.
   */
  private static final int MAX_LRU_ENTRIES = 1024;

  /**
   * Assigned in onCreate; every broadcast this service sends or receives goes through it, so only
   * senders in this app process take part.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Raised once for each download queued by enqueueDownload and lowered when a download or updater
   * result arrives; it is clamped at zero, and reaching zero triggers the final save and
   * stopForeground.
   */
  private int activeDownloads;
  /**
   * Names the cache file that cacheMap belongs to; it is the default name for the SAVE_CACHE and
   * LOAD_CACHE actions, and each download intent is tagged with it.
   */
  String currentFile = "";
  /**
   * Name of the save in progress, or empty when idle; startSaver skips a repeat request for the
   * same name, and the saver receiver clears the marker on a matching result.
   */
  private String savingFile;
  /**
   * Name of the load in progress, or empty when idle; startLoader skips a repeat request for the
   * same name, and the loader receiver clears the marker.
   */
  private String loadingFile;
  /**
   * A file waiting to be loaded; the saver receiver starts its load after any save result and then
   * clears the field.
   */
  private String queuedFile = "";

  /**
   * Set to the current time by each status change and by loads that adopt a map; compared with
   * lastSaveTime to tell whether the map has unsaved changes.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver confirms the file in savingFile; for example a change at 1000 and a
   * save at 900 leave changes pending, and a later save at 1200 clears them.
   */
  private long lastSaveTime;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose download is still in flight; created on first use and set back to null once it
   * empties, so null means none are pending.
   */
  private Set<String> pendingDownloads;

  /**
   * Static, so it outlives each service instance; it maps cache file names to maps and is filled
   * by startSaver, setCurrentFile and the loader receiver.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * External observer that receives every status change after the local broadcast has been sent.
   */
  private CacheStatusListener statusListener;

  public final void setStatusListener(CacheStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * Attached to each map this service adopts; on success it broadcasts DELETED with the key and
   * target path, otherwise it broadcasts ERROR with a localized message naming the target.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = (key, target, deleted) -> {
    if (deleted) {
      broadcastDeleted(key, target);
    } else {
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, target));
    }
  };

  /**
   * Field initializers run in textual order, so deleteCallback is already set here, but
   * cacheStatusListener further down is not; onCreate attaches the listener afterwards.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(MAX_LRU_ENTRIES, deleteCallback);

  /**
   * Stores a true flag under "notfound_" plus the name in this service's private preferences,
   * written in the background by apply(); null or empty names store nothing.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + fileName, true);
          edit.apply();
        }
      }
    }
  }

  /**
   * Creates the notification channel, makes sure a usable map exists, and registers the four
   * receivers whose events drive the rest of the class.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; the id "audio_cache" has to match the channel
    // id used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannel
      String name = getString(R.string.audio_manager_notification_channel);
      // Low importance with no badge, lights or vibration, and hidden on the lock screen, so
      // progress updates stay quiet.
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);

      // Register the channel with the system.
      notificationManager.createNotificationChannel(mChannel);
    }

    // Compared by identity, so only the RESTRICTED instance itself is replaced by a fresh map of
    // the default size.
    if (cacheMap == null || cacheMap == AudioCacheMap.RESTRICTED) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    // Without this listener, status changes would not set lastChangeTime or be rebroadcast, and
    // hasPendingChanges would stay false.
    cacheMap.cacheStatusListener = cacheStatusListener;

    // The five downloader events registered here are the ones FileDownloaderReceiver handles; each
    // registration is guarded so a receiver that is already set is not registered twice.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.torretec.app.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.torretec.app.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.torretec.app.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.torretec.app.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.torretec.app.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.torretec.app.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.torretec.app.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.torretec.app.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // The save marker starts empty along with its receiver, so the first startSaver call cannot
      // match it.
      savingFile = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.torretec.app.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.torretec.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.torretec.app.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.torretec.app.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFile = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.torretec.app.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.torretec.app.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.torretec.app.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Dispatches on the action; START only keeps the service started, SET_ITEM is accepted but does
   * nothing, and unknown actions are ignored. START_NOT_STICKY means the system does not restart
   * the service with a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (!action.equals("com.torretec.app.AudioCache.action.START")) {
      // Falls back to currentFile when no name is given; with ONLY_IF_CHANGED set, the save runs
      // only if a status change is newer than the last confirmed save.
      if (action.equals("com.torretec.app.AudioCache.action.SAVE_CACHE")) {
        String fileName = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) &&
            currentFile != null && currentFile.length() > 0) {
          fileName = currentFile;
        }
        boolean onlyIfChanged = intent.getBooleanExtra("com.torretec.app.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || hasPendingChanges()) {
          saveCache(fileName);
        }
      } else if (action.equals("com.torretec.app.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) &&
            currentFile != null && currentFile.length() > 0) {
          fileName = currentFile;
        }
        // An empty name, or the name already being loaded, is ignored inside startLoader.
        startLoader(fileName);
      } else if (action.equals("com.torretec.app.AudioCache.action.SET_ITEM")) {
        // Items are not set through this command.
      }  else if (action.equals("com.torretec.app.AudioCache.action.DOWNLOAD")) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        boolean overwriteExisting = intent.getBooleanExtra("com.torretec.app.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.torretec.app.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torretec.app.extra.AUTOPLAY_INTENT");
        // Reads the source URI, the overwrite and autoplay flags, and an optional PendingIntent to
        // fire once the file is ready.
        enqueueDownload(uri, overwriteExisting, autoplay, autoplayIntent);
      } else if (action.equals("com.torretec.app.AudioCache.action.DELETE")) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        // The URI extra is used as the cache key whose downloaded file is deleted.
        deleteCache(uri);
      }
    }

    return START_NOT_STICKY;
  }

  /**
   * Each call counts one download and reuses one notification id, so any number of downloads share
   * a single foreground notification.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads ++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves under currentFile; when that name is empty, startSaver does nothing.
   */
  private void saveCurrentIfChanged() {
    if (hasPendingChanges()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Saves without checking for pending changes.
   */
  final void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * Registers the map under the file name before starting the saver, so a lookup of that name in
   * the registry finds this map. ContextCompat starts a foreground service on API 26 and later and
   * a plain service before that.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 &&
        map != null && !fileName.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, map);
      intent.putExtra("com.torretec.app.extra.FILENAME", fileName);
      savingFile = fileName;

      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Unlike startSaver, this does not register a map; if the requested file was the queued one, the
   * queue is cleared so the file is not loaded twice.
   */
  final void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0 &&
        !fileName.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.torretec.app.extra.FILENAME", fileName);
      loadingFile = fileName;
      startService(intent);
      if (fileName.equals(queuedFile)) {
        queuedFile = "";
      }
    }
  }

  /**
   * A null map removes the name's entry, and empty names are ignored; the concurrent map is
   * created on first use.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (map != null) {
        cacheMaps.put(fileName, map);
      } else {
        cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for an empty name, an unregistered name, or before anything has been registered.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(fileName);
    }
    return null;
  }

  /**
   * If no map is registered for the name, an empty map is built, registered and loaded; a later
   * LOADED event for this name calls back here, finds the registered map and adopts it. If a map
   * exists, it gets this service's callbacks, may absorb the previous current map (for example
   * switching from A to B merges A's map into B's), and becomes current.
   */
  final void setCurrentFile(String fileName, boolean deleteAfterMerge) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      // If no existing map is found for the specified filename, then we create a new/empty one.
      cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
      cacheMap.cacheStatusListener = cacheStatusListener;
      registerCacheMap(fileName, cacheMap); // Required, so it doesn't get re-created.
      startLoader(fileName);
    } else {
      map.deleteCallback = deleteCallback;
      map.cacheStatusListener = cacheStatusListener;

      if (deleteAfterMerge && cacheMap != null && map != cacheMap) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    currentFile = fileName;
  }

  /**
   * Strictly greater than, so a change stamped at the same millisecond as a save counts as saved.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * A set, so adding a URI that is already pending changes nothing.
   */
  private void addPendingDownload(String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }

  /**
   * A null URI, or having no pending set at all, both give false.
   */
  final boolean isDownloadPending(String uri) {
    if (pendingDownloads != null && uri != null) {
      return pendingDownloads.contains(uri);
    }
    return false;
  }

  /**
   * Queues a download without overwriting a cached file and without autoplay.
   */
  public final boolean downloadFile(String uri) {
    return enqueueDownload(uri, false, false, null);
  }

  /**
   * Built once and reused for every foreground and progress notification; callers change its
   * content text and progress before each build.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false)
          ;
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already pending (no second download starts), when a cached file
   * already exists (status READY and an ALREADY_IN_CACHE broadcast), or after a download is
   * queued. It returns false for a null map, an empty URI, or no network.
   */
  public final boolean enqueueDownload(String uri, boolean overwriteExisting,
                                       boolean autoplay, PendingIntent autoplayIntent) {
    if (isDownloadPending(uri)) {
      return true;
    }

    if (cacheMap != null && uri != null && uri.length() > 0) {
      if (!overwriteExisting && cacheMap.isDownloaded(uri)) {
        String cacheFile = cacheMap.getPath(uri);
        // An entry marked downloaded whose file is gone falls through and is downloaded again.
        if (new File(cacheFile).exists()) {
          cacheMap.setStatus(uri, CacheStatus.READY);
          broadcastAlreadyCached(uri, cacheFile);
          return true;
        }
      }

      // With no network nothing is queued and false is returned.
      if (NetworkUtils.isAvailable()) {
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Clears the name left by a previous progress update before going foreground.
        builder.setContentText("");
        // The counter and foreground state are set before the downloader starts, so its result
        // events always find a count to lower.
        startForegroundNotification(builder.build());

        cacheMap.setStatus(uri, CacheStatus.QUEUED);

        // Makes sure the target directory exists before the downloader writes to the path built
        // below; the result of mkdirs is not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        String extension = cacheMap.getExtension(uri);
        // Stores the extension the map reports for this URI before the target path is read for
        // TO_PATH.
        cacheMap.setExtension(uri, extension);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torretec.app.extra.FROM_URI", uri);
        intent.putExtra("com.torretec.app.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.torretec.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.torretec.app.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.torretec.app.extra.AUDIO_CACHE_FILENAME",
            currentFile); // Lets the receivers tell which cache file the download belongs to
        intent.putExtra("com.torretec.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.torretec.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.torretec.app.extra.OVERWRITE", overwriteExisting);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // The downloader is told that text/html responses are not acceptable.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.torretec.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);
        // Marked pending after the service start; the DOWNLOADING event adds it again, which the
        // set absorbs.
        addPendingDownload(uri);

        return true;
      }
    }

    return false;
  }

  /**
   * Deletion runs in a FileDeleteTask, so the entry is reset only when its callback reports
   * success; a file that is already missing resets the entry at once. True is also returned while
   * the background delete is still running or after it fails.
   */
  public final boolean deleteCache(String fileName) {
    // Returns true once the entry is marked downloaded, even if the path is empty.
    if (cacheMap != null && fileName != null && fileName.length() > 0) {
      if (cacheMap.isDownloaded(fileName)) {
        String path = cacheMap.getPath(fileName);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            new FileDeleteTask(deleted -> {
              if (deleted) {
                cacheMap.setDownloaded(fileName, false);
                cacheMap.setStatus(fileName, CacheStatus.READY);
                broadcastDeleted(fileName, path);
              } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
              }
            }).execute(path);
          } else {
            cacheMap.setDownloaded(fileName, false);
            cacheMap.setStatus(fileName, CacheStatus.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Gives an empty string while no map is held.
   */
  public final String getCacheDirectory() {
    String cacheDirectory = "";
    if (cacheMap != null) {
      cacheDirectory = cacheMap.getDirectory();
    }
    return cacheDirectory;
  }

  /**
   * Gives CacheItem.empty() while no map is held.
   */
  public final CacheItem getCacheItem(String fileName) {
    CacheItem item;
    if (cacheMap != null)   {
      item = cacheMap.getItem(fileName);
    } else {
      item = CacheItem.empty();
    }
    return item;
  }

  /**
   * Asks whether the map holds the key at all, whether or not its file has been downloaded.
   */
  public final boolean isFileLoaded(String fileName) {
    boolean loaded = false;
    if (cacheMap != null) {
      loaded = cacheMap.contains(fileName);
    }
    return loaded;
  }

  /**
   * Asks the map's downloaded flag, which enqueueDownload and deleteCache also read.
   */
  public final boolean hasFile(String fileName) {
    boolean cached = false;
    if (cacheMap != null) {
      cached = cacheMap.isDownloaded(fileName);
    }
    return cached;
  }

  /**
   * Pinning is stored as the map's downloaded flag.
   */
  public final void setPinned(String fileName, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(fileName, pinned);
    }
  }

  /**
   * Passed to the map as is; the map's listener, if attached, reports any resulting status change.
   */
  public final void setProgress(String fileName, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fileName, progress);
    }
  }

  public final void setStatus(String fileName, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fileName, status);
    }
  }

  /**
   * Sets progress and status in one call on the map.
   */
  public final void setProgressStatus(String fileName, int progress, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(fileName, progress, status);
    }
  }

  /**
   * Gives an empty string while no map is held; otherwise it is the same path enqueueDownload
   * sends as TO_PATH.
   */
  public final String getFilePath(String fileName) {
    String filePath = "";
    if (cacheMap != null) {
      filePath = cacheMap.getPath(fileName);
    }
    return filePath;
  }

  /**
   * Gives an empty string while no map is held.
   */
  public final String getFileName(String fileName) {
    String cacheFileName = "";
    if (cacheMap != null) {
      cacheFileName = cacheMap.getFileName(fileName);
    }
    return cacheFileName;
  }

  /**
   * Every change sets lastChangeTime, so hasPendingChanges stays true until the next confirmed
   * save. The status travels in the broadcast as its enum name.
   */
  private CacheStatusListener cacheStatusListener = (fileName, status) -> {
    lastChangeTime = System.currentTimeMillis();
    // Fire a local broadcast to allow the activity to react to individual status changes
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.STATUS_CHANGE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.STATUS", status.name());
    broadcast.putExtra("com.torretec.app.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(broadcast);

    // Also pass on the event to the observing listener
    if (statusListener != null) {
      statusListener.onStatusChanged(fileName, status);
    }
  };

  /**
   * Receivers are unregistered first, so the final save's result is not received by this instance
   * and lastSaveTime stays as it was. The save runs before cacheMap is set to null because
   * startSaver skips a null map. The listener and callback are detached from every registered map
   * so maps kept in the static registry no longer call into this service.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrentIfChanged();
    if (cacheMap != null) {
      cacheMap.cacheStatusListener = null;
      cacheMap.deleteCallback = null;
    }
    if (cacheMaps != null) {
      for (AudioCacheMap map : cacheMaps.values()) {
        map.cacheStatusListener = null;
        map.deleteCallback = null;
      }
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind gets a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Reports a finished download with its source URI and local path.
   */
  final void broadcastDownloaded(String uri, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FROM_URI", uri);
    broadcast.putExtra("com.torretec.app.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent instead of a download when the file for the URI already exists on disk.
   */
  private void broadcastAlreadyCached(String uri, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FROM_URI", uri);
    broadcast.putExtra("com.torretec.app.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Reports that the map for a cache file has been loaded and adopted.
   */
  final void broadcastLoaded(String fileName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent for a load or save that was cancelled, naming the file.
   */
  final void broadcastCancelled(String fileName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Reports a removed cache file with its key and the path that was deleted.
   */
  final void broadcastDeleted(String uri, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FROM_URI", uri);
    broadcast.putExtra("com.torretec.app.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The FILE extra is empty and no message is attached.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries a message along with the key or file it concerns.
   */
  final void broadcastErrorMessage(String fileName, String message) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.torretec.app.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.torretec.app.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.torretec.app.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Each event applies to the current cache file or to URIs the current map already holds; other
   * events are ignored, except finished downloads for other cache files and the bookkeeping of
   * downloads still pending here.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // fn is the name recorded at enqueue time, so a download started for a file that is no
      // longer current gives isCurrentFile false.
      String fn = intent.getStringExtra("com.torretec.app.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = fn != null && fn.equals(currentFile);
      if ("com.torretec.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        // Events for another file are still applied when the current map holds the same URI.
        if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
          String cacheFile = intent.getStringExtra("com.torretec.app.extra.TO_PATH");
          cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
          // Also marks downloads the downloader announces on its own as pending, so their end
          // lowers the counter.
          addPendingDownload(uri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.torretec.app.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.torretec.app.extra.FROM_URI", uri);
          broadcast.putExtra("com.torretec.app.extra.TO_PATH", cacheFile);
          localBroadcastManager.sendBroadcast(broadcast);
        }
      } else if ("com.torretec.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uri)) {
            String cacheFile = intent.getStringExtra("com.torretec.app.extra.TO_PATH");

            cacheMap.setDownloaded(uri, true);
            cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);

            // Fires the autoplay intent if one came with the download; a cancelled PendingIntent
            // is ignored.
            boolean autoplay = intent.getBooleanExtra("com.torretec.app.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.torretec.app.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException exception) {
                }
              }
            }

            // Read before the URI leaves the pending set, because it decides whether this
            // completion lowers the counter.
            boolean activeDownload = isCurrentFile || isDownloadPending(uri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uri, cacheFile);

            // When the last active download ends, the map is saved if it changed and
            // stopForeground(true) removes the notification.
            if (activeDownload) {
              activeDownloads --;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download queued for another cache file is handed to the updater, which gets every
          // downloader extra plus the file name, key and path; this also happens when the current
          // map holds the URI.
          if (!isCurrentFile) {
            String cacheFile = intent.getStringExtra("com.torretec.app.extra.TO_PATH");
            // Let the updater record the download in the cache file it belongs to
            if (fn != null && !fn.isEmpty() && cacheFile != null && !cacheFile.isEmpty()) {
              Intent updateFiles = new Intent("com.torretec.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              updateFiles.putExtras(intent.getExtras());
              updateFiles.putExtra("com.torretec.app.extra.AUDIO_CACHE_FILENAME", fn);
              updateFiles.putExtra("com.torretec.app.extra.KEY", uri);
              updateFiles.putExtra("com.torretec.app.extra.PATH", cacheFile);
              ContextCompat.startForegroundService(AudioCacheService.this, updateFiles);
            }
          }
        }
      } else if ("com.torretec.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.contains(uri))) {
          // Missing byte counts read as zero.
          long downloaded = intent.getLongExtra("com.torretec.app.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.torretec.app.extra.TOTAL_BYTES", 0);

          String outputFile = intent.getStringExtra("com.torretec.app.extra.TO_PATH");
          String shortFileName = "";

          // Shows only the last path segment, for example "/data/x/a.mp3" gives "a.mp3"; with no
          // separator at all the whole string is shown.
          if (outputFile != null) {
            int lastSlash = outputFile.lastIndexOf('/');
            if (lastSlash < 0) {
              // Fall back to backslash separators.
              lastSlash = outputFile.lastIndexOf('\\');
            }

            shortFileName = (lastSlash >= 0) ?
                outputFile.substring(lastSlash + 1) :
                outputFile;
          }

          NotificationCompat.Builder builder = getNotificationBuilder();
          builder.setContentText(shortFileName);
          // Determinate progress, with the total as the maximum and the downloaded bytes as the
          // current value.
          builder.setProgress((int)total, (int)downloaded, false);
          // Uses the same id as the foreground notification, so that notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, builder.build());
        }
      } else if ("com.torretec.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          // The status changes only for entries this service tracks, but the pending bookkeeping
          // below depends only on whether the download belongs here.
          if (isCurrentFile || cacheMap.contains(uri)) {
            cacheMap.setStatus(uri, CacheStatus.CANCELLED);
          }
          if (isCurrentFile || isDownloadPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.torretec.app.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.torretec.app.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          // A message from the downloader is rebroadcast without a FILE extra; without a message,
          // a bare error is sent.
          if (isCurrentFile || cacheMap.contains(uri)) {
            cacheMap.setStatus(uri, CacheStatus.ERROR);
            String errorMessage = intent.getStringExtra("com.torretec.app.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.torretec.app.AudioCache.broadcast.ERROR");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.torretec.app.extra.ERROR_MESSAGE", errorMessage);
              localBroadcastManager.sendBroadcast(broadcast);
            } else {
              broadcastError();
            }
          }

          // Lowers the counter once and leaves the foreground when no downloads remain, as the
          // other end events do.
          if (isCurrentFile || isDownloadPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * A merge load folds the current map into the map for the loaded file and adopts it under
   * currentFile, then deletes that file, flags it as not found and drops its registry entry. A
   * plain load of currentFile adopts the registered map through setCurrentFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torretec.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          boolean loaded = false;
          boolean mergeAndDelete = intent.getBooleanExtra("com.torretec.app.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // Merge the current map into the loaded one and adopt it, unless the loaded file is
            // the current file. The loaded file is deleted afterwards.
            if (fileName.length() > 0 && !fileName.equals(currentFile)) {
              AudioCacheMap map = getCacheMap(fileName);
              if (map != null) {
                map.deleteCallback = deleteCallback;
                map.cacheStatusListener = cacheStatusListener;
                // Merge direction: the current map's entries go into the loaded map, which then
                // replaces the current map.
                if (map != cacheMap && cacheMap != null) {
                  map.merge(cacheMap);
                }
                cacheMap = map;
                // With an empty currentFile this registration is skipped, since registerCacheMap
                // ignores empty names.
                registerCacheMap(currentFile, cacheMap);

                // The loaded file is resolved in the app's private files directory; the delete
                // result is not used.
                File file = getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(deleted -> {
                  }).execute(absolutePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                if (cacheMaps != null) {
                  cacheMaps.remove(fileName);
                }
                loaded = true;
              }
            }
            // Nothing is broadcast when no map was registered for the loaded file.
            if (loaded) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFile)) { // Since we're not merging && currentFile.
            // Passing true merges the previous current map into the loaded map if they differ.
            setCurrentFile(fileName, true);
            if (fileName.equals(queuedFile)) {
              queuedFile = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFile = "";
          } else if (fileName.equals(loadingFile)) {
            // Another file's map is registered by the loader; only the marker is cleared.
            loadingFile = "";
          }
        }
      } else if ("com.torretec.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        // Only the load this service started is reported as cancelled.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.torretec.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torretec.app.extra.MERGE_AND_DELETE", false);
        // For a merge, the flag is stored no matter which load is in progress, and loadingFile is
        // left as it is.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.torretec.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torretec.app.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are not broadcast and leave loadingFile unchanged.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Each result counts only when it names the file in savingFile; all three clear the marker and
   * then start any queued load, but only SAVED sets lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.torretec.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          lastSaveTime = System.currentTimeMillis();
          Intent broadcast = new Intent();
          broadcast.setAction("com.torretec.app.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.torretec.app.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcast);
          savingFile = "";

          // Check if there are any files that we have to load next
          if (queuedFile != null && queuedFile.length() > 0) {
            // The queue is cleared here as well, because startLoader leaves it set when the name
            // is already loading.
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.torretec.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);

          savingFile = "";
          // Check if there are any files that we have to load next
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.torretec.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.torretec.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();

          savingFile = "";
          // Check if there are any files that we have to load next
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's result for a download that belonged to another cache file; if the key is
   * still pending here, the counter is lowered and the foreground may end.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torretec.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.torretec.app.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.torretec.app.extra.PATH");

          // Fires the autoplay intent that came through the updater's extras; a cancelled
          // PendingIntent is ignored.
          boolean autoplay = intent.getBooleanExtra("com.torretec.app.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.torretec.app.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exception) {
              }
            }
          }

          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrentIfChanged();
              stopForeground(true);
            }
          } else {
            // A key that is not pending is still reported as downloaded, but the counter is not
            // touched.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.torretec.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.torretec.app.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancellation only updates the bookkeeping; nothing is broadcast.
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.torretec.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.torretec.app.extra.KEY");
        if (key != null && key.length() > 0) {
          // Errors likewise only clear the pending key and lower the counter, with no broadcast.
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrentIfChanged(); // One last save before we leave the foreground
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Used by onCreate when it replaces a missing or RESTRICTED map.
   */
  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }
}
