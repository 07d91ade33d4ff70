/*
 * Handles one download per intent on the IntentService worker thread. It skips the transfer when
 * the target exists and OVERWRITE is not set, rejects deny-listed MIME types, streams the body in
 * 64 KiB chunks, then renames the part file into place. Every reply goes through broadcastIntent,
 * so receivers get each original extra plus the added ones. onDestroy sets a flag that the copy
 * loop checks, and that is how a running transfer is cancelled.
 */
package com.torretec.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread, one request at a time, and answers each step
 * as a local broadcast that carries the request's extras.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA_PREFIX = "com.torretec.app.extra.";
  private static final String BROADCAST_PREFIX = "com.torretec.app.FileDownloader.broadcast.";

  /**
   * Volatile because onDestroy runs on the main thread while the copy loop reads the flag on the
   * worker thread.
   */
  private volatile boolean destroyed;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
    // An existing file counts as done without any network access; setting OVERWRITE to true forces
    // a fresh fetch.
    if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
      broadcast(intent, "DOWNLOADED");
      return;
    }

    // The bytes go to a part file first, so a failed or cancelled transfer leaves no file.
    File part = new File(file.getPath() + ".part");
    try {
      URLConnection connection = new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
      InputStream in = connection.getInputStream();
      try {
        String type = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        // Only the media type before any parameters is compared, so "text/html; charset=utf-8" is
        // checked as "text/html". A response with no content type passes.
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
          throw new IOException("Unacceptable content type " + type);
        }
        broadcast(intent, "DOWNLOADING");

        // getContentLength returns -1 when the server sends no length, and that -1 is passed on as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long downloaded = 0;
        byte[] buffer = new byte[65536];
        OutputStream out = new FileOutputStream(part);
        try {
          // The loop stops on end of stream, on a zero-byte read, or when destroyed is set. The
          // flag is checked only between chunks, not in the middle of a blocking read.
          for (int count; (count = in.read(buffer)) > 0 && !destroyed; ) {
            out.write(buffer, 0, count);
            downloaded += count;
            // One PROGRESS broadcast is sent per chunk, carrying the running byte count.
            Intent progress = broadcastIntent(intent, "PROGRESS");
            progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", downloaded);
            progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      if (destroyed) {
        part.delete();
        broadcast(intent, "CANCELLED");
      } else if (part.renameTo(file)) {
        broadcast(intent, "DOWNLOADED");
      } else {
        throw new IOException("Unable to write " + file);
      }
    } catch (IOException | RuntimeException exception) {
      // Any failure after the connection attempt ends here: the partly written file is removed,
      // and ERROR_MESSAGE holds the exception's toString.
      part.delete();
      Intent error = broadcastIntent(intent, "ERROR");
      error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", exception.toString());
      LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
  }

  private static Intent broadcastIntent(Intent request, String name) {
    Intent broadcast = new Intent(BROADCAST_PREFIX + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, so receivers can match a reply to its request by their
    // own extras.
    broadcast.putExtras(request);
    return broadcast;
  }

  private void broadcast(Intent request, String name) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
  }
}
