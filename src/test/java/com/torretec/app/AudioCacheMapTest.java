/*
 * Exercises AudioCacheMap only through its public calls. It checks that a full map evicts the
 * least recently used entry and that merging lets the other map's values replace matching keys. It
 * also checks that a URI's cache path can be reproduced by a fresh instance and carries the file's
 * extension.
 */
package com.torretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void dropsTheLeastRecentlyUsedEntry() {
    AudioCacheMap map = new AudioCacheMap(2, null);
    map.setProgress("a", 1);
    map.setProgress("b", 1);
    // Reading a marks it as recently used, so adding c at capacity 2 pushes out b instead.
    map.getItem("a");
    map.setProgress("c", 1);
    assertTrue(map.contains("a") && map.contains("c"));
    assertFalse(map.contains("b"));

    // RESTRICTED is a shared map that, as asserted next, holds nothing even straight after
    // setProgress.
    AudioCacheMap.RESTRICTED.setProgress("a", 1);
    assertFalse(AudioCacheMap.RESTRICTED.contains("a"));
  }

  @Test
  public void mergeLetsTheOtherMapWin() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setProgress("a", 1);
    map.setProgress("b", 1);
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setProgress("a", 2);
    other.setProgress("c", 2);
    map.merge(other);
    assertEquals(2, map.getItem("a").progress);
    assertEquals(1, map.getItem("b").progress);
    assertEquals(2, map.getItem("c").progress);
  }

  @Test
  public void pathsAreStablePerUriAndKeepTheExtension() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    String uri = "http://host/music/song.mp3?session=1";
    // A second, separate map gives the same path, so the path depends on the URI alone and not on
    // the instance.
    assertEquals(map.getPath(uri), new AudioCacheMap(10, null).getPath(uri));
    assertNotEquals(map.getPath(uri), map.getPath("http://host/music/other.mp3"));
    assertTrue(map.getPath(uri).startsWith(map.getDirectory()));
    assertTrue(map.getFileName(uri).endsWith(".mp3"));
    map.setExtension(uri, "ogg");
    assertTrue(map.getFileName(uri).endsWith(".ogg"));
  }
}
