package com.torretec.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Marks KEY downloaded in the map of the cache file AUDIO_CACHE_FILENAME (the registered one, else
 * the one read from that file), saves the file, and answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This uses the same notification id as AudioCacheSaver, so both services update one
    // notification.
    startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String result = "ERROR";
    // Any other action, including none, answers ERROR without touching a map.
    if ("com.torretec.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      String fileName = intent.getStringExtra("com.torretec.app.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.torretec.app.extra.KEY");
      try {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
          // A map read here is not registered, so the change reaches only the file.
          map = AudioCacheLoader.read(this, fileName);
        }
        // downloaded is set before the status, so a listener told DOWNLOADED already sees the
        // entry marked.
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.write(this, fileName, map);
        result = "SAVED";
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.torretec.app.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
