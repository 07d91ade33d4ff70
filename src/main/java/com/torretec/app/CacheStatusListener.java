/*
 * Receives each cache entry's new status, along with its key.
 */
package com.torretec.app;

public interface CacheStatusListener {
  void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
