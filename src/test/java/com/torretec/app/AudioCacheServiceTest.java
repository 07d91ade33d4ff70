/*
 * Runs AudioCacheService end to end under Robolectric, with a local HTTP server serving the audio
 * bytes. Each test sends intents through AppHost and lets the queued work finish with
 * runUntilIdle. It then checks the local broadcasts AppHost recorded, the files on disk and the
 * service's cache state. The cases are download, cache hit, overwrite and delete, failed
 * downloads, saving and loading the cache index, a download that ends after the current cache file
 * changed, and clients bound through ServiceBinder.
 */
package com.torretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Action, broadcast and extra names are these prefixes plus a suffix, for example ACTION +
   * "DOWNLOAD".
   */
  private static final String ACTION = "com.torretec.app.AudioCache.action.";
  private static final String BROADCAST = "com.torretec.app.AudioCache.broadcast.";
  private static final String EXTRA = "com.torretec.app.extra.";

  private final AppHost host = new AppHost();
  private HttpServer server;
  /**
   * Not final: a test swaps in new bytes mid-run, and the handler reads this field on every
   * request, so later downloads get the new content.
   */
  private byte[] audio = {1, 2, 3, 4, 5};
  private String base;

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port; the real one is read back from getAddress below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Paths ending in .html are served as text/html, which the failure test expects the service
      // to report as an error.
      boolean html = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // Declares the exact body length, so the client receives a complete response of audio.length
      // bytes.
      exchange.sendResponseHeaders(200, audio.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(audio);
      }
    });
    server.start();
    // A new path each run, so no cached file of an earlier run answers for it.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Builds an explicit intent for AudioCacheService; a null uri leaves the FROM_URI extra out, as
   * the START and cache-file actions do.
   */
  private Intent intent(String action, String uri) {
    Intent intent = new Intent(ACTION + action).setClassName(host.app, AudioCacheService.class.getName());
    return uri == null ? intent : intent.putExtra(EXTRA + "FROM_URI", uri);
  }

  /**
   * Runs the work the intent queued until idle before returning, so callers can assert on
   * broadcasts and files straight away.
   */
  private AudioCacheService start(Intent intent) throws Exception {
    AudioCacheService service = host.deliver(intent);
    host.runUntilIdle();
    return service;
  }

  /**
   * Collects one extra from every recorded broadcast with the given name, in the order
   * host.broadcasts holds them; a broadcast without that extra adds null.
   */
  private List<String> received(String name, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent broadcast : host.broadcasts) {
      if (broadcast.getAction().equals(BROADCAST + name)) {
        values.add(broadcast.getStringExtra(EXTRA + extra));
      }
    }
    return values;
  }

  @Test
  public void downloadsIntoTheCacheAndAutoplays() throws Exception {
    String uri = base + "/song.mp3";
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android. The assertions below expect
    // the service to send this intent once the download ends, so it is the app's first broadcast
    // intent.
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    AudioCacheService service = start(intent("DOWNLOAD", uri)
        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

    // One download moves the status from QUEUED through DOWNLOADING to DOWNLOADED, with one
    // STATUS_CHANGE broadcast for each step.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
    assertEquals(List.of(uri), received("DOWNLOADING", "FROM_URI"));
    String path = service.getFilePath(uri);
    assertEquals(List.of(path), received("DOWNLOADED", "TO_PATH"));
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());

    // Asking again for a cached URI downloads nothing and reports ALREADY_IN_CACHE, and the
    // service still leaves the foreground.
    start(intent("DOWNLOAD", uri));
    assertEquals(List.of(uri), received("ALREADY_IN_CACHE", "FROM_URI"));
    assertTrue(shadowOf(service).isForegroundStopped());

    // The server now returns different bytes, so finding them on disk proves OVERWRITE fetched the
    // file again.
    audio = new byte[] {9, 9};
    start(intent("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true));
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
  }

  @Test
  public void failedDownloadsAreErrorsAndLeaveNoFile() throws Exception {
    String page = base + "/page.html";
    AudioCacheService service = start(intent("DOWNLOAD", page));
    // With the server down, the second download cannot connect, which gives a second ERROR for a
    // different reason than the first.
    server.stop(0);
    String unreachable = base + "/song.mp3";
    start(intent("DOWNLOAD", unreachable));

    List<String> messages = received("ERROR", "ERROR_MESSAGE");
    assertEquals(2, messages.size());
    // The first message names the rejected content type; it also serves as the assertion's failure
    // text.
    assertTrue(messages.get(0), messages.get(0).contains("text/html"));
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(unreachable).status);
    // The rejected download left no partial file at its cache path.
    assertFalse(new File(service.getFilePath(page)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    String uri = base + "/song.mp3";
    AudioCacheService service = start(intent("DOWNLOAD", uri));
    String path = service.getFilePath(uri);
    start(intent("DELETE", uri));

    assertEquals(List.of(path), received("DELETED", "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.hasFile(uri));
  }

  @Test
  public void savesAndLoadsTheCacheIndex() throws Exception {
    String name = "index-" + System.nanoTime();
    // START without a URI only brings the service up, so its methods can then be called directly.
    AudioCacheService service = start(intent("START", null));
    service.setProgressStatus("a.mp3", 50, CacheItem.CacheStatus.DOWNLOADING);
    service.setPinned("a.mp3", true);
    start(intent("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", name));
    // Nothing changed since the first save, so this ONLY_IF_CHANGED save sends no SAVED broadcast
    // and only one is counted.
    start(intent("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertEquals(List.of(name), received("SAVED", "FILENAME"));

    // Forgotten as after a restart, so that it is read from its file.
    AudioCacheService.registerCacheMap(name, null);
    // After switching to the forgotten name, the LOADED broadcast arrives once the queued work has
    // run.
    service.setCurrentFile(name, false);
    service.setStatus("b.mp3", CacheItem.CacheStatus.QUEUED);
    host.runUntilIdle();
    assertEquals(List.of(name), received("LOADED", "FILENAME"));
    CacheItem loaded = service.getCacheItem("a.mp3");
    assertEquals(50, loaded.progress);
    assertEquals(CacheItem.CacheStatus.DOWNLOADING, loaded.status);
    // The loaded entry reports downloaded as true even though its saved status was DOWNLOADING.
    assertTrue(loaded.downloaded);
    // b.mp3 was set after the switch but before the load ran, and it survives the load with its
    // QUEUED status.
    assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("b.mp3").status);

    // The missing index file raises the count of ERROR broadcasts in this test to exactly one.
    start(intent("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "missing-" + name));
    assertEquals(1, received("ERROR", "FILE").size());

    // A file that is not the current one is loaded again when asked again.
    start(intent("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "other-" + name));
    // Each round forgets the map first, so isDownloaded can only be true if that round read the
    // file again.
    for (int i = 0; i < 2; i++) {
      AudioCacheService.registerCacheMap("other-" + name, null);
      start(intent("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "other-" + name));
      assertTrue(AudioCacheService.getCacheMap("other-" + name).isDownloaded("a.mp3"));
    }
  }

  @Test
  public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
    String first = "first-" + System.nanoTime();
    String second = "second-" + System.nanoTime();
    String uri = base + "/song.mp3";
    AudioCacheService service = start(intent("START", null));
    service.setCurrentFile(first, false);
    // deliver alone does not run the work, so the download is queued while first is current and
    // the current file changes before it runs.
    host.deliver(intent("DOWNLOAD", uri));
    service.setCurrentFile(second, false);
    host.runUntilIdle();

    assertEquals(List.of(uri), received("DOWNLOADED", "FROM_URI"));
    // The result is written to first's index, the file that was current when the download was
    // asked for, not to second.
    assertTrue(AudioCacheLoader.read(host.app, first).isDownloaded(uri));
    // The current map belongs to second, which never heard of this URI.
    assertFalse(service.isFileLoaded(uri));
    // The end of the last download saves the current file.
    assertEquals(List.of(second), received("SAVED", "FILENAME"));

    // A failed download for an earlier cache file also ends the foreground.
    server.stop(0);
    service.setCurrentFile(first, false);
    // The same switch as above, but this download fails because the server is stopped.
    host.deliver(intent("DOWNLOAD", base + "/lost.mp3"));
    service.setCurrentFile(second, false);
    host.runUntilIdle();
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void boundClientsReadAndSetEntriesAndFullMapsDropTheirOldest() throws Exception {
    start(intent("START", null));
    // A one-element array lets the anonymous connection callback hand the service out to the test.
    CacheManager[] bound = new CacheManager[1];
    host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder to reach the CacheManager the service exposes to
        // bound clients.
        bound[0] = ((ServiceBinder<CacheManager>) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    // Robolectric records a bind as a start too; the service already runs.
    shadowOf(host.app).clearStartedServices();
    // Runs the main looper so onServiceConnected has fired before bound[0] is read.
    shadowOf(Looper.getMainLooper()).idle();
    CacheManager cache = bound[0];
    assertNotNull(cache);
    List<String> heard = new ArrayList<>();
    cache.setStatusListener((file, status) -> heard.add(file + " " + status));

    String first = base + "/first.mp3";
    cache.setProgressStatus(first, 40, CacheItem.CacheStatus.DOWNLOADING);
    cache.setStatus(first, CacheItem.CacheStatus.DOWNLOADING);
    cache.setPinned(first, true);
    // Three calls touch the entry, yet the listener hears a single DOWNLOADING change.
    assertEquals(List.of(first + " DOWNLOADING"), heard);
    assertEquals(40, cache.getCacheItem(first).progress);
    assertTrue(cache.isFileLoaded(first) && cache.hasFile(first));
    // A file's path is its file name inside the cache directory.
    assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(first)).getPath(), cache.getFilePath(first));
    host.runUntilIdle();
    // The same single change also goes out as one STATUS_CHANGE broadcast once queued work has
    // run.
    assertEquals(List.of("DOWNLOADING"), received("STATUS_CHANGE", "STATUS"));

    // The map holds 1024 entries; the two oldest are pushed out, one file deletable, one not.
    String second = base + "/second.mp3";
    cache.setPinned(second, true);
    // first gets a plain file that can be deleted. second's path becomes a directory with a child,
    // which File.delete cannot remove, and that gives the delete error below.
    new File(cache.getCacheDirectory()).mkdirs();
    new File(cache.getFilePath(first)).createNewFile();
    new File(cache.getFilePath(second), "busy").mkdirs();
    // Both evicted entries were pinned above, so pinning does not keep an entry in a full map.
    for (int i = 0; i < 1024; i++) {
      cache.setProgress(base + "/" + i + ".mp3", 0);
    }
    host.runUntilIdle();
    assertFalse(cache.isFileLoaded(first) || cache.isFileLoaded(second));
    assertEquals(List.of(cache.getFilePath(first)), received("DELETED", "TO_PATH"));
    assertFalse(new File(cache.getFilePath(first)).exists());
    // The entry that could not be deleted is reported as an ERROR naming its path.
    assertEquals(List.of("Unable to delete " + cache.getFilePath(second)), received("ERROR", "ERROR_MESSAGE"));
  }
}
