package com.torretec.app;

/**
 * One cached URI: its download status and progress, whether its file is downloaded, and the
 * extension its cache file is stored with.
 */
public class CacheItem {
  public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public CacheStatus status = CacheStatus.READY;
  public int progress;
  public boolean downloaded;
  /**
   * Empty means no extension is stored, and AudioCacheMap then takes it from the URI.
   */
  public String extension = "";

  public static CacheItem empty() {
    return new CacheItem();
  }
}
