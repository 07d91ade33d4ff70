/*
 * Runs as a foreground IntentService. Each start first posts a notification, then the worker
 * thread serializes the map that AudioCacheService registered under FILENAME and reports the
 * result as a local broadcast. AudioCacheUpdater reuses both write and foregroundNotification.
 */
package com.torretec.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification a service started with startForegroundService shows at once.
   */
  static Notification foregroundNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // startForeground runs before the superclass queues the intent, so the notification is posted
    // at once, even while earlier requests are still being handled on the worker thread.
    startForeground(R.id.audio_download_notification, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.torretec.app.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    // Stays ERROR both when no map is registered under the name and when writing fails.
    String result = "ERROR";
    if (map != null) {
      try {
        write(this, fileName, map);
        result = "SAVED";
      } catch (IOException | JSONException exception) {
        exception.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.torretec.app.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Unlike the loader and the updater, this broadcast carries back only FILENAME, not all of the
    // request's extras.
    broadcast.putExtra("com.torretec.app.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
    // Opens the app-private file and replaces its contents with the map's JSON, indented by two
    // spaces; the stream is closed even when serializing or writing throws.
    OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    try {
      out.write(map.toJson().toString(2).getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }
}
