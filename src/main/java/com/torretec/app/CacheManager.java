/*
 * Declares what bound clients can ask of the audio cache: queue or start downloads, look up and
 * update entries, their status, progress and paths, delete cached files, and set one status
 * listener.
 */
package com.torretec.app;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface CacheManager {
  boolean downloadFile(String uri);

  boolean enqueueDownload(String uri, boolean overwriteExisting, boolean autoplay,
                          PendingIntent autoplayIntent);

  boolean deleteCache(String fileName);

  String getCacheDirectory();

  CacheItem getCacheItem(String fileName);

  boolean isFileLoaded(String fileName);

  boolean hasFile(String fileName);

  void setPinned(String fileName, boolean pinned);

  void setProgress(String fileName, int progress);

  void setStatus(String fileName, CacheItem.CacheStatus status);

  void setProgressStatus(String fileName, int progress, CacheItem.CacheStatus status);

  String getFilePath(String fileName);

  String getFileName(String fileName);

  /**
   * The listener receives each entry's key and new status through onStatusChanged.
   */
  void setStatusListener(CacheStatusListener statusListener);
}
