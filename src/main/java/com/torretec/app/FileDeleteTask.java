package com.torretec.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread, then calls back on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Callback {
    void onDeleted(boolean deleted);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. The result is false when the file is absent or cannot be
    // deleted.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // callback must not be null, and it runs on the main thread.
    callback.onDeleted(deleted);
  }
}
