package com.torretec.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Reads the cache index FILENAME into a new map, registers it with AudioCacheService and answers
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.torretec.app.extra.FILENAME");
    String result = "LOADED";
    try {
      // FileNotFoundException is caught before the general catch, so a missing index answers
      // FILE_NOT_FOUND rather than ERROR.
      AudioCacheService.registerCacheMap(fileName, read(this, fileName));
    } catch (FileNotFoundException exception) {
      result = "FILE_NOT_FOUND";
    } catch (Exception exception) {
      result = "ERROR";
    }
    // FILENAME and MERGE_AND_DELETE go back as they came.
    Intent broadcast = new Intent("com.torretec.app.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static AudioCacheMap read(Context context, String fileName) throws FileNotFoundException, JSONException {
    // The \A delimiter makes next() return the whole file as one token. An empty file makes next()
    // throw, and onHandleIntent then answers ERROR.
    Scanner scanner = new Scanner(context.openFileInput(fileName), "UTF-8");
    try {
      // With more entries than the default size, the earliest are evicted while they are read.
      return AudioCacheMap.fromJson(new JSONArray(scanner.useDelimiter("\\A").next()),
          AudioCacheService.getDefaultCacheSize());
    } finally {
      scanner.close();
    }
  }
}
