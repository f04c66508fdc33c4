/*
 * Robolectric tests for Playlist and AudioItem. They cover cursor moves under each repeat mode and
 * advance reason, shuffle coverage and the three comparison methods, and expandability against the
 * app's resource arrays. They also cover AudioItem parceling and type inference, and JSON save and
 * load through PlaylistLoader. The last test expands m3u, pls and rss entries served by a local
 * HttpServer, including a cancel mid-build. The helpers reset repeat mode and index before each
 * single move, so no assertion depends on the cursor left by an earlier one.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.elravia.super_music_touer_el_jana.AudioItem.TrackType;
import com.elravia.super_music_touer_el_jana.Playlist.AdvanceReason;
import com.elravia.super_music_touer_el_jana.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Robolectric's application context, used for resource arrays and app-private files.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * One array serves as file, title and description, so assets(3) gives t0.mp3, t1.mp3 and t2.mp3,
   * and two calls with the same n build equal lists with the id "list".
   */
  private static Playlist assets(int n) {
    String[] files = new String[n], types = new String[n];
    for (int i = 0; i < n; i++) {
      files[i] = "t" + i + ".mp3";
      types[i] = "asset";
    }
    return new Playlist.PlaylistBuilder("list", null).addTracks(files, files, files, types).build();
  }

  /**
   * Sets mode and index, makes one forward move and returns the index it lands on.
   */
  private static int next(Playlist p, RepeatMode mode, AdvanceReason reason, int from) {
    p.repeatMode = mode;
    p.setCurrentIndex(from);
    p.moveToNext(reason);
    return p.getCurrentIndex();
  }

  /**
   * Same as next, but makes one backward move.
   */
  private static int previous(Playlist p, RepeatMode mode, int from) {
    p.repeatMode = mode;
    p.setCurrentIndex(from);
    p.moveToPrevious();
    return p.getCurrentIndex();
  }

  @Test
  public void badIndexesGiveNullAndTheCursorFollowsTheRepeatMode() {
    Playlist p = assets(3);
    assertNull(p.getItem(-1));
    assertNull(p.getItem(3));
    assertNull(p.getUri(3));
    // A fresh playlist has no current item until an index is set.
    assertNull(p.getCurrentItem());
    // For every advance reason, OFF stops at the last track (2 stays 2) and ALL_TRACKS wraps from
    // 2 to 0.
    for (AdvanceReason r : AdvanceReason.values()) {
      assertEquals(1, next(p, RepeatMode.OFF, r, 0));
      assertEquals(2, next(p, RepeatMode.OFF, r, 2));
      assertEquals(0, next(p, RepeatMode.ALL_TRACKS, r, 2));
    }
    // Under ONE_TRACK a manual skip still moves on and stops at the end, while a completed track
    // repeats: 1 stays 1.
    assertEquals(2, next(p, RepeatMode.ONE_TRACK, AdvanceReason.MANUAL, 1));
    assertEquals(2, next(p, RepeatMode.ONE_TRACK, AdvanceReason.MANUAL, 2));
    assertEquals(1, next(p, RepeatMode.ONE_TRACK, AdvanceReason.COMPLETED, 1));
    // With no track selected (-1), next starts at the first track.
    assertEquals(0, next(p, RepeatMode.OFF, AdvanceReason.MANUAL, -1));
    assertEquals(0, previous(p, RepeatMode.OFF, 1));
    assertEquals(0, previous(p, RepeatMode.OFF, 0));
    assertEquals(0, previous(p, RepeatMode.ONE_TRACK, 0));
    // Stepping back from the first track wraps to the last only under ALL_TRACKS; OFF and
    // ONE_TRACK stay at 0.
    assertEquals(2, previous(p, RepeatMode.ALL_TRACKS, 0));
  }

  @Test
  public void shufflePlaysEveryTrackOnceAndTheComparisonsTellListsApart() {
    // Thirty tracks make a shuffle that keeps the natural order very unlikely, so the hasSameOrder
    // check after shuffling is meaningful.
    Playlist p = assets(30);
    Playlist same = assets(30);
    assertTrue(p.hasSameOrder(same));
    p.order = Playlist.PlaylistOrder.SHUFFLE;
    p.shuffle();
    assertFalse(p.hasSameOrder(same));
    same.order = Playlist.PlaylistOrder.SHUFFLE;
    assertFalse(p.hasSameOrder(same)); // a different permutation
    assertTrue(p.hasSameOrder(p));
    Set<Integer> seen = new HashSet<>();
    int[] played = new int[30];
    // ALL_TRACKS keeps the 30 moves from stopping at the end; 30 distinct indexes mean each track
    // was visited once.
    p.repeatMode = RepeatMode.ALL_TRACKS;
    for (int i = 0; i < 30; i++) {
      p.moveToNext(AdvanceReason.MANUAL);
      played[i] = p.getCurrentIndex();
      seen.add(played[i]);
    }
    assertEquals(30, seen.size());
    // Stepping back follows the play order, so after 30 moves it lands on the 29th track played,
    // played[28].
    p.moveToPrevious();
    assertEquals(played[28], p.getCurrentIndex());

    // isIdentical holds despite the two different shuffles, and isSamePlaylist holds for a 2-track
    // list with the same id. isIdentical fails once the tracks differ.
    assertTrue(p.isIdentical(same));
    assertTrue(p.isSamePlaylist(assets(2)));
    assertFalse(p.isIdentical(assets(2)));
    Playlist other = new Playlist.PlaylistBuilder("other", null).addTracks(
        new String[] {"t0.mp3"}, new String[1], new String[1], new String[] {"asset"}).build();
    // The other list has a different id and null titles and descriptions, so neither comparison
    // matches.
    assertFalse(assets(1).isSamePlaylist(other));
    assertFalse(assets(1).isIdentical(other));
    assertFalse(p.isSamePlaylist(null) || p.isIdentical(null) || p.hasSameOrder(null));
  }

  @Test
  public void expandableTakesTypesThenFilesAndReadsTheAppsArrays() {
    // Types come first: swapping the same two arrays turns true into false.
    assertFalse(Playlist.isExpandable(context, R.array.Audio592398_track_types, R.array.Audio592398_track_files));
    assertTrue(Playlist.isExpandable(context, R.array.Audio592407_track_types, R.array.Audio592407_track_files));
    assertFalse(Playlist.isExpandable(context, R.array.Audio592407_track_files, R.array.Audio592407_track_types));
    Playlist p = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio592407_track_files,
        R.array.Audio592407_track_titles, R.array.Audio592407_track_descriptions, R.array.Audio592407_track_types).build();
    // Building from the arrays keeps all four entries, and the fourth keeps its PLAYLIST type.
    assertEquals(4, p.size());
    assertEquals(TrackType.PLAYLIST, p.getItem(3).type);
    Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(context);
    // With only a name set, the built list is empty and takes the name as its id too.
    empty.name = "Audio592398/playlist";
    p = empty.build();
    assertEquals(Arrays.asList(0, "Audio592398/playlist", "Audio592398/playlist"), Arrays.asList(p.size(), p.id, p.name));
  }

  @Test
  public void audioItemSurvivesAParcelAndTrackTypesFollowTheirRules() {
    AudioItem item = new AudioItem("Title", "http://h/a.mp3", "Desc", TrackType.STREAM);
    item.album = "Al";
    item.genre = "G";
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(item, 0);
    // The write leaves the position at the end, so it is rewound before the read.
    parcel.setDataPosition(0);
    AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
    assertEquals(Arrays.asList("Title", "http://h/a.mp3", "Desc", "Al", null, null, "G", TrackType.STREAM),
        Arrays.asList(back.title, back.uri, back.description, back.album, back.artist, back.year, back.genre, back.type));
    assertTrue(AudioItem.areSameTrack(item, back));
    // A STREAM item counts as remote but not cacheable.
    assertFalse(back.isCacheable());
    assertTrue(back.isRemote());
    // The empty item and a blank asset item are not treated as the same track.
    assertFalse(AudioItem.areSameTrack(AudioItem.empty(), new AudioItem("", "", "", TrackType.ASSET)));

    // Type names match in any case. A blank, unknown or null type falls back on the uri: an http
    // or https uri gives REMOTE and a plain name gives ASSET. An explicit "file" type wins over an
    // http uri.
    String[][] cases = {{"Stream", "x"}, {"ICECAST", "x"}, {"shoutcast", "x"}, {"live", "x"}, {"url", "x"},
        {"http", "x"}, {"m3u", "x"}, {"PLS", "x"}, {"rss", "x"}, {"feed", "x"}, {"podcast", "x"},
        {"", "https://h/a"}, {"?", "a.mp3"}, {null, "http://h"}, {"file", "http://h"}};
    TrackType[] want = {TrackType.STREAM, TrackType.STREAM, TrackType.STREAM, TrackType.STREAM, TrackType.REMOTE,
        TrackType.REMOTE, TrackType.PLAYLIST, TrackType.PLAYLIST, TrackType.PODCAST, TrackType.PODCAST,
        TrackType.PODCAST, TrackType.REMOTE, TrackType.ASSET, TrackType.REMOTE, TrackType.FILE};
    for (int i = 0; i < cases.length; i++) {
      // The type string is the failure message, so a failing case names itself.
      assertEquals(cases[i][0], want[i], TrackType.fromString(cases[i][0], cases[i][1]));
    }
  }

  @Test
  public void theLoaderRoundTripsAndReportsMissingAndBadFiles() throws Exception {
    Playlist p = assets(3);
    p.folder = "music";
    p.creator = "me";
    p.repeatMode = RepeatMode.ONE_TRACK;
    p.setCurrentIndex(2);
    p.getItem(1).artist = "Art";
    // Lower bound for the timestamp the loader records.
    long before = System.currentTimeMillis();
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
    // A loader made from a playlist stays pending until it saves.
    assertTrue(saver.isPending());
    saver.save(context, "p.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "p.json");
    assertFalse(loader.hasFailed() || loader.isRunning() || loader.isPending());
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist q = loader.getPlaylist(context);
    assertTrue(q.isIdentical(p));
    // Repeat mode, index and edited artist survive the round trip; the image, never set, comes
    // back null.
    assertEquals(Arrays.asList("list", "list", "music", "me", RepeatMode.ONE_TRACK, 2, "Art", null),
        Arrays.asList(q.id, q.name, q.folder, q.creator, q.repeatMode, q.getCurrentIndex(), q.getItem(1).artist, q.image));

    try {
      // A missing file throws instead of being reported through hasFailed.
      new Playlist.PlaylistLoader().load(context, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    // Truncated JSON: load returns normally but flags the failure.
    try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("{\"items\": [".getBytes("UTF-8"));
    }
    loader = new Playlist.PlaylistLoader();
    loader.load(context, "bad.json");
    assertTrue(loader.hasFailed());
  }

  @Test
  public void expansionTurnsPlaylistsAndFeedsIntoTracksAndStopsWhenCancelled() throws Exception {
    // A one-element array lets the handler lambda see a builder assigned later.
    final Playlist.PlaylistBuilder[] cancelMe = new Playlist.PlaylistBuilder[1];
    // Port 0 lets the system choose a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The m3u has a header, an EXTINF line, an absolute URL with a query, a blank line and a
      // relative path. The pls has one entry, and the rss has three items, one without an
      // enclosure.
      String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one?a=b\n\nrel/two\n"
          : path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/three\nTitle1=x\n"
          : path.endsWith(".rss") ? "<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
              + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\"/></item>"
              + "<item><title>No audio</title></item>"
              + "<item><title>Ep 2</title><enclosure url=\"e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>"
          : null;
      // Cancels the second builder while it fetches its first entry.
      if (cancelMe[0] != null) {
        cancelMe[0].cancel();
      }
      byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
      // -1 sends a 404 with no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
      assertTrue(builder.isPending());
      // build returns only after expansion, so the five entries are already seven tracks.
      Playlist p = builder.addTracks(
          new String[] {base + "a.m3u", base + "b.pls", base + "c.rss", base + "gone", "x.mp3"},
          new String[] {"Radio", "Pls", "Show", "Gone", "X"},
          new String[] {"R", "P", "S", "G", "D"},
          new String[] {"m3u", "pls", "rss", "playlist", "asset"}).build();
      assertFalse(builder.isPending() || builder.isRunning());
      // Playlist entries take the entry's title and description, ignoring EXTINF and Title1, and
      // relative paths resolve against base. Feed items keep their own title and description, and
      // the item without an enclosure is dropped. The 404 entry stays a REMOTE track with its own
      // uri.
      String[][] want = {
          {"Radio", "http://127.0.0.1/one?a=b", "R", "STREAM"}, {"Radio", base + "rel/two", "R", "STREAM"},
          {"Pls", "http://127.0.0.1/three", "P", "STREAM"}, {"Ep 1", "http://127.0.0.1/e1.mp3", "First", "REMOTE"},
          {"Ep 2", base + "e2.mp3", null, "REMOTE"}, {"Gone", base + "gone", "G", "REMOTE"},
          {"X", "x.mp3", "D", "ASSET"}};
      assertEquals(want.length, p.size());
      for (int i = 0; i < want.length; i++) {
        AudioItem item = p.getItem(i);
        assertEquals(Arrays.asList(want[i]), Arrays.asList(item.title, item.uri, item.description, item.type.name()));
      }

      cancelMe[0] = new Playlist.PlaylistBuilder("id", "name");
      // The cancel during the pls fetch keeps the pls track but drops x.mp3 after it, leaving one
      // track.
      p = cancelMe[0].addTracks(new String[] {base + "b.pls", "x.mp3"}, new String[2], new String[2],
          new String[] {"pls", "asset"}).build();
      assertTrue(cancelMe[0].isCancelled());
      assertEquals(1, p.size());
      assertEquals("http://127.0.0.1/three", p.getUri(0));
    } finally {
      server.stop(0);
    }
  }
}
