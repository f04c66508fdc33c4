/*
 * Checks AudioCacheMap's path lookup, merge rules and stream round trip in one test, after
 * AudioCacheMap.init has been given the application. The merge cases pit an ERROR entry against a
 * DOWNLOADED one, a saved entry against a QUEUED one, and add an entry present only in the other
 * map.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  @Test
  public void pathsMergesAndTheIndexFormatFollowTheirRules() throws Exception {
    AudioCacheMap.init(RuntimeEnvironment.getApplication());
    AudioCacheMap map = new AudioCacheMap(null);
    map.setPath("http://h/a.mp3", "/x/a.mp3");
    // getLocalPath: a tracked URL, an absolute path, a bare name, nothing
    assertEquals("/x/a.mp3", map.getLocalPath("http://h/a.mp3"));
    assertEquals("/sd/b.mp3", map.getLocalPath("/sd/b.mp3"));
    // A bare name resolves inside the map's directory, and an empty string comes back empty.
    assertEquals(new File(map.getDirectory(), "c.mp3").getPath(), map.getLocalPath("c.mp3"));
    assertEquals("", map.getLocalPath(""));

    // mergeFrom: missing entries are added; a saved or DOWNLOADED entry wins over one that is not
    map.setStatus("http://h/a.mp3", CacheItem.Status.ERROR);
    map.setSaved("http://h/kept", true);
    AudioCacheMap other = new AudioCacheMap(null);
    other.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
    other.setPath("http://h/a.mp3", "/y/a.mp3");
    other.setStatus("http://h/kept", CacheItem.Status.QUEUED);
    other.setProgress("http://h/new", 7);
    // ERROR loses to DOWNLOADED, so other's path replaces /x/a.mp3. kept stays saved, and its
    // status ends as NONE rather than QUEUED. new is only in other and is added with progress 7.
    map.mergeFrom(other);
    assertEquals("/y/a.mp3", map.getLocalPath("http://h/a.mp3"));
    assertTrue(map.isInCache("http://h/kept"));
    assertEquals(CacheItem.Status.NONE, map.getStatus("http://h/kept"));
    assertEquals(7, map.getItem("http://h/new").progress);

    // writeTo/readFrom keep every field of every entry
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    map.writeTo(out);
    AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()));
    for (String url : new String[] {"http://h/a.mp3", "http://h/kept", "http://h/new"}) {
      CacheItem a = map.getItem(url);
      CacheItem b = read.getItem(url);
      // Each entry's four fields are joined into one string, so a single comparison catches a
      // change in any of them.
      assertEquals(a.saved + a.localPath + a.status + a.progress, b.saved + b.localPath + b.status + b.progress);
    }
    assertFalse(read.isTracked("http://h/other"));
  }
}
