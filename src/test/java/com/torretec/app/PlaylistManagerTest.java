/*
 * Drives PlaylistManager through intents sent by AppHost. It checks the last local broadcast
 * together with the status PlaylistManager stores in shared preferences. Playlists are JSON files
 * in the app's private files directory, holding a timestamp, an id, a title and tracks. The cases
 * are loading, saving and reloading; missing, stale, unreadable and unnamed files; expanding the
 * current playlist from the app's string arrays; cancelling work held on a paused worker looper;
 * and the status helper methods.
 */
package com.torretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torretec.app.PlaylistManager.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PREFIX = PlaylistManager.getActionPrefix();
  /**
   * Extras use a fixed prefix of their own, separate from the action prefix PlaylistManager
   * reports.
   */
  private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
  /**
   * One day in milliseconds, used to date a file two days back.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private final AppHost host = new AppHost();

  private Intent intent(String action) {
    return new Intent(PREFIX + "action." + action).setClassName(host.app, PlaylistManager.class.getName());
  }

  /**
   * Writes a one-track playlist with id jazz; its timestamp decides whether a load treats it as
   * fresh or stale.
   */
  private void write(String name, long timestamp) throws Exception {
    try (OutputStream out = host.app.openFileOutput(name, 0)) {
      out.write(("{\"timestamp\": " + timestamp + ", \"id\": \"jazz\", \"title\": \"Jazz\","
          + " \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\"}]}").getBytes("UTF-8"));
    }
  }

  /**
   * The newest recorded broadcast; this throws if none has been sent.
   */
  private Intent last() {
    return host.broadcasts.get(host.broadcasts.size() - 1);
  }

  /**
   * Checks both the broadcast action and the status read back from storage, since the two are kept
   * separately.
   */
  private void assertLast(String broadcast, PlaylistStatus status) {
    assertEquals(PREFIX + "broadcast." + broadcast, last().getAction());
    assertEquals(status, PlaylistManager.getStatus(host.app));
  }

  @Test
  public void loadsSavesAndLoadsBackAPlaylist() throws Exception {
    write("jazz.json", System.currentTimeMillis());
    host.start(PlaylistManager.createLoadIntent(host.app, "jazz.json"));
    assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
    assertEquals("jazz", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = PlaylistManager.getCurrentPlaylist();
    // Loading also hands the playlist on to AudioService.nextPlaylist.
    assertEquals(loaded, AudioService.nextPlaylist);

    host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
    assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "copy.json"));
    Playlist copy = PlaylistManager.getCurrentPlaylist();
    // Reloading the saved copy builds a new Playlist instance that matches the first field by
    // field.
    assertNotSame(loaded, copy);
    assertEquals(loaded.id + loaded.title + loaded.description, copy.id + copy.title + copy.description);
    assertEquals(1, copy.tracks.size());
    assertEquals("a.mp3 A", copy.tracks.get(0).file + " " + copy.tracks.get(0).title);

    // SAVE without a FILENAME extra fails with ERROR_SAVING.
    host.start(intent("SAVE"));
    assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
  }

  @Test
  public void missingStaleAndUnnamedFilesAreNotLoaded() throws Exception {
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    // The reason also travels as the STATUS extra, spelled as the enum's name.
    assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

    // A file two days old is refused as STALE rather than loaded.
    write("old.json", System.currentTimeMillis() - 2 * DAY);
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

    try (OutputStream out = host.app.openFileOutput("broken.json", 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

    // A LOAD without a file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
    host.start(intent("LOAD"));
    assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
  }

  @Test
  public void expandsTheCurrentPlaylistFromTheAppsArrays() throws Exception {
    Intent expand = intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "FILENAME", "expanded.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    // With no current playlist, expanding has nothing to work on and fails.
    PlaylistManager.setCurrentPlaylist(null);
    host.start(expand);
    assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

    write("jazz.json", System.currentTimeMillis());
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "jazz.json"));
    host.start(expand);
    // SAVE_AFTER_EXPANDING adds a save after the expansion broadcast, so the expansion broadcast
    // is second to last.
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(host.broadcasts.size() - 2).getAction());
    assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "expanded.json"));
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    assertEquals("jazz", expanded.id);
    String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
    assertEquals(files.length, expanded.tracks.size());
    assertEquals(files[1], expanded.tracks.get(1).file);
    assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
  }

  @Test
  public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
    write("jazz.json", System.currentTimeMillis());
    host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "jazz.json"));
    host.broadcasts.clear();
    // For a load and then an expansion, the worker looper is paused so CANCEL arrives while the
    // work is still queued; unpausing then lets both run.
    for (Intent work : new Intent[] {intent("LOAD").putExtra(EXTRA + "FILENAME", "jazz.json"), intent("EXPAND")}) {
      ComponentName component = work.getComponent();
      // The worker looper is looked up through the service instance that handles this intent's
      // component.
      Looper worker = AppHost.workerLooper(host.service(component));
      shadowOf(worker).pause();
      host.deliver(work);
      host.deliver(intent("CANCEL"));
      shadowOf(worker).unPause();
      host.runUntilIdle();
    }
    // broadcasts was cleared before the loop, so the first entry is the cancelled load's report.
    assertEquals("CANCELLED_LOADING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
  }

  @Test
  public void statusReadersFollowTheStoredStatus() {
    // The preferences file name is the action prefix without its last character; writing STATUS
    // there sets what the status readers consult.
    host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(PlaylistManager.isExpanding(host.app));
    assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
    // LOADING counts as neither saving nor expanding.
    assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
  }
}
