package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a play cursor, a play order (sequential or shuffled) and a repeat mode.
 * Built by {@link PlaylistBuilder}, stored and read back by {@link PlaylistLoader}.
 */
public class Playlist {
  /** The order tracks are played in. */
  public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

  /** What happens at the end of a track or of the list. */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** How a playlist is refreshed from its sources. */
  public enum PlaylistUpdateMode { AUTOMATIC }

  /** Why the cursor moves on: a user request, or the end of the current track. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  private static final String DEFAULT_FILENAME = "playlist.json";
  private static final int PENDING = 0, RUNNING = 1, DONE = 2;
  private static final Random random = new Random();

  /** Stable identity, kept across rebuilds and expansions. */
  public String id;
  public String name;
  /** Asset sub-folder; "" or null means the asset root. */
  public String folder;
  public String description, image, creator, category;
  public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /** The player state as last seen by the service; never null. */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  public PlaylistUpdateMode updateMode;
  public String ownerClassName;

  private final List<AudioItem> items;
  /** The play order: playOrder[n] is the index of the n-th track played when shuffling. */
  private int[] playOrder;
  private int currentIndex = -1;

  Playlist(List<AudioItem> items) {
    this.items = items;
    playOrder = new int[items.size()];
    for (int i = 0; i < playOrder.length; i++) {
      playOrder[i] = i;
    }
  }

  public int size() {
    return items.size();
  }

  /** Returns the item at index i, or null for an invalid index. */
  public AudioItem getItem(int i) {
    return isValidIndex(i) ? items.get(i) : null;
  }

  /** Returns the index of the current track, or -1 when there is none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int i) {
    currentIndex = i;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int i) {
    return i >= 0 && i < items.size();
  }

  /** True when row i is the current track. */
  public boolean isCurrentIndex(int i) {
    return i >= 0 && i == currentIndex;
  }

  /** Returns the uri at index i, or null for an invalid index. */
  public String getUri(int i) {
    AudioItem item = getItem(i);
    return item != null ? item.uri : null;
  }

  /** Returns the first index holding the same track as item, or -1. */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }

  /** Returns the first index whose uri is uri, or -1. */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** True when o is the same logical playlist (same id), whatever its tracks. */
  public boolean isSamePlaylist(Playlist o) {
    return o != null && (id == null ? o.id == null : id.equals(o.id));
  }

  /** True when o is this playlist, or has the same id and the same tracks in the same order. */
  public boolean isIdentical(Playlist o) {
    if (o == this) {
      return true;
    }
    if (!isSamePlaylist(o) || o.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameTrack(o.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** True when o plays its tracks in the same order as this playlist. */
  public boolean hasSameOrder(Playlist o) {
    return o != null && order == o.order && Arrays.equals(playOrder, o.playOrder);
  }

  /** Makes a new random play order. */
  public void shuffle() {
    for (int i = playOrder.length - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int t = playOrder[i];
      playOrder[i] = playOrder[j];
      playOrder[j] = t;
    }
  }

  /** Moves to the previous track in play order; at the first, wraps only when repeating all. */
  public void moveToPrevious() {
    int n = items.size();
    if (n == 0) {
      return;
    }
    int p = playPosition();
    if (p > 0) {
      p--;
    } else if (p == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
      p = n - 1;
    } else {
      p = 0;
    }
    currentIndex = trackAt(p);
  }

  /**
   * Moves to the next track in play order; at the end, wraps only when repeating all. When a track
   * has COMPLETED, ONE_TRACK keeps the cursor where it is.
   */
  public void moveToNext(AdvanceReason reason) {
    int n = items.size();
    if (n == 0 || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex))) {
      return;
    }
    int p = playPosition();
    if (p < n - 1) {
      p++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      p = 0;
    }
    currentIndex = trackAt(p);
  }

  /** Returns the current track's position in play order, or -1. */
  private int playPosition() {
    if (!isValidIndex(currentIndex)) {
      return -1;
    }
    if (order != PlaylistOrder.SHUFFLE) {
      return currentIndex;
    }
    for (int p = 0; p < playOrder.length; p++) {
      if (playOrder[p] == currentIndex) {
        return p;
      }
    }
    return -1;
  }

  private int trackAt(int position) {
    return order == PlaylistOrder.SHUFFLE ? playOrder[position] : position;
  }

  /** Returns the file name playlists are saved under. */
  public static String getDefaultFilename() {
    return DEFAULT_FILENAME;
  }

  /**
   * True when the track arrays name anything that is not a bundled asset or a local file, so the
   * playlist has to be expanded (and saved) rather than built at once.
   */
  public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(trackTypesArrayRes);
    String[] files = res.getStringArray(trackFilesArrayRes);
    for (int i = 0; i < types.length; i++) {
      AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i], i < files.length ? files[i] : null);
      if (type != AudioItem.TrackType.ASSET && type != AudioItem.TrackType.FILE) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from parallel track arrays: at once from resources, or by expansion, which
   * fetches .m3u/.pls playlists and RSS podcast feeds (on a worker thread).
   */
  public static class PlaylistBuilder {
    private static final int TIMEOUT_MILLIS = 15000;

    public String id, name;
    public PlaylistUpdateMode updateMode;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String description, image, creator, category;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile int state = PENDING;
    private volatile boolean cancelled;

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds one track per entry of the four parallel string-arrays, with no network. */
    public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      state = RUNNING;
      try {
        String[] files = res.getStringArray(filesRes);
        String[] titles = res.getStringArray(titlesRes);
        String[] descriptions = res.getStringArray(descriptionsRes);
        String[] types = res.getStringArray(typesRes);
        for (int i = 0; i < files.length; i++) {
          items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromString(types[i], files[i])));
        }
      } finally {
        state = DONE;
      }
      return this;
    }

    /**
     * Expands the track arrays: an .m3u/.pls playlist becomes one stream per URL it lists, an RSS
     * feed one remote track per enclosure. An entry that cannot be fetched stays one remote track.
     * Stops between entries once cancelled.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      state = RUNNING;
      try {
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          String file = files[i];
          AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i], file);
          try {
            if (type == AudioItem.TrackType.PLAYLIST) {
              addPlaylistStreams(file, titles[i], descriptions[i]);
              continue;
            } else if (type == AudioItem.TrackType.PODCAST) {
              addPodcastEpisodes(file, titles[i]);
              continue;
            }
          } catch (IOException | XmlPullParserException ex) {
            ex.printStackTrace();
            type = AudioItem.TrackType.REMOTE;
          }
          items.add(new AudioItem(titles[i], file, descriptions[i], type));
        }
      } finally {
        state = DONE;
      }
      return this;
    }

    /** Adds one stream per URL listed in the .m3u or .pls playlist at url. */
    private void addPlaylistStreams(String url, String title, String description) throws IOException {
      HttpURLConnection connection = open(url);
      List<String> urls = new ArrayList<>();
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
        boolean pls = false;
        for (String line; (line = reader.readLine()) != null; ) {
          line = line.trim();
          if (line.startsWith("[")) {
            pls = true; // .pls: a [playlist] section of FileN=url keys
          } else if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
            urls.add(new URL(connection.getURL(), line.substring(line.indexOf('=') + 1).trim()).toString());
          } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
            urls.add(new URL(connection.getURL(), line).toString()); // .m3u: one url a line
          }
        }
      } finally {
        connection.disconnect();
      }
      if (urls.isEmpty()) {
        throw new IOException("No entries in " + url);
      }
      for (String stream : urls) {
        items.add(new AudioItem(title, stream, description, AudioItem.TrackType.STREAM));
      }
    }

    /** Adds one remote track per item enclosure of the RSS feed at url. */
    private void addPodcastEpisodes(String url, String feedTitle) throws IOException, XmlPullParserException {
      HttpURLConnection connection = open(url);
      List<AudioItem> episodes = new ArrayList<>();
      try {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(connection.getInputStream(), null);
        String title = null, description = null, enclosure = null;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          String tag = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            if ("item".equals(tag)) {
              inItem = true;
              title = description = enclosure = null;
            } else if (inItem && "title".equals(tag)) {
              title = parser.nextText().trim();
            } else if (inItem && "description".equals(tag)) {
              description = parser.nextText().trim();
            } else if (inItem && "enclosure".equals(tag)) {
              enclosure = parser.getAttributeValue(null, "url");
            }
          } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
            inItem = false;
            if (enclosure != null) {
              episodes.add(new AudioItem(title != null ? title : feedTitle,
                  new URL(connection.getURL(), enclosure).toString(), description, AudioItem.TrackType.REMOTE));
            }
          }
        }
      } finally {
        connection.disconnect();
      }
      if (episodes.isEmpty()) {
        throw new IOException("No enclosures in " + url);
      }
      items.addAll(episodes);
    }

    private static HttpURLConnection open(String url) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      return connection;
    }

    /** True once the builder exists and addTracks has not started. */
    public boolean isPending() {
      return state == PENDING;
    }

    /** True while addTracks runs. */
    public boolean isRunning() {
      return state == RUNNING;
    }

    /** Stops a running expansion at the next entry. */
    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /** Returns a playlist of the tracks added so far; the id falls back to the name and back. */
    public Playlist build() {
      Playlist playlist = new Playlist(new ArrayList<>(items));
      playlist.id = id != null ? id : name;
      playlist.name = name != null ? name : id;
      playlist.folder = "";
      playlist.description = description;
      playlist.image = image;
      playlist.creator = creator;
      playlist.category = category;
      playlist.updateMode = updateMode;
      playlist.ownerClassName = ownerClassName;
      playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
      playlist.order = order != null ? order : PlaylistOrder.SEQUENTIAL;
      if (playlist.order == PlaylistOrder.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /** Saves a playlist as JSON in internal storage, or loads one back. */
  public static class PlaylistLoader {
    /** CANCELLED stops a running load or save. */
    public enum CancelMode { NONE, CANCELLED }

    public volatile CancelMode cancelMode = CancelMode.NONE;
    /** Wall-clock ms of the save. */
    public long timestamp;

    private Playlist playlist;
    private volatile int state = PENDING;
    private volatile boolean failed;

    /** A loader that reads a playlist. */
    public PlaylistLoader() {
    }

    /** A loader that writes playlist. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the playlist saved in filename. Throws FileNotFoundException when there is none; a
     * file that does not hold a playlist sets {@link #hasFailed()}.
     */
    public void load(Context context, String filename) throws IOException {
      state = RUNNING;
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
          byte[] buffer = new byte[8192];
          for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
          }
        } finally {
          in.close();
        }
        if (!isCancelled()) {
          parse(new JSONObject(bytes.toString("UTF-8")));
        }
      } catch (JSONException | IllegalArgumentException ex) {
        ex.printStackTrace();
        failed = true;
      } finally {
        state = DONE;
      }
    }

    private void parse(JSONObject json) throws JSONException {
      JSONArray array = json.getJSONArray("items");
      List<AudioItem> items = new ArrayList<>();
      for (int i = 0; i < array.length() && !isCancelled(); i++) {
        JSONObject o = array.getJSONObject(i);
        AudioItem item = new AudioItem(string(o, "title"), string(o, "uri"), string(o, "description"),
            AudioItem.TrackType.valueOf(o.getString("type")));
        item.album = string(o, "album");
        item.artist = string(o, "artist");
        item.year = string(o, "year");
        item.genre = string(o, "genre");
        items.add(item);
      }
      Playlist p = new Playlist(items);
      p.id = string(json, "id");
      p.name = string(json, "name");
      p.folder = string(json, "folder");
      p.description = string(json, "description");
      p.image = string(json, "image");
      p.creator = string(json, "creator");
      p.category = string(json, "category");
      p.order = PlaylistOrder.valueOf(json.getString("order"));
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      String updateMode = string(json, "updateMode");
      p.updateMode = updateMode != null ? PlaylistUpdateMode.valueOf(updateMode) : null;
      p.ownerClassName = string(json, "ownerClassName");
      p.currentIndex = json.optInt("currentIndex", -1);
      if (p.order == PlaylistOrder.SHUFFLE) {
        p.shuffle();
      }
      timestamp = json.getLong("timestamp");
      playlist = p;
    }

    private static String string(JSONObject json, String key) {
      return json.isNull(key) ? null : json.optString(key);
    }

    /** Writes the playlist to filename, stamped with the current time. */
    public void save(Context context, String filename) throws IOException {
      state = RUNNING;
      try {
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);
          array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
              .put("description", item.description).put("type", item.type.name())
              .put("album", item.album).put("artist", item.artist).put("year", item.year).put("genre", item.genre));
        }
        json.put("timestamp", now).put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
            .put("description", playlist.description).put("image", playlist.image)
            .put("creator", playlist.creator).put("category", playlist.category)
            .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
            .put("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null)
            .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.getCurrentIndex())
            .put("items", array);
        if (isCancelled()) {
          throw new InterruptedIOException("Saving " + filename + " was cancelled");
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        timestamp = now;
      } catch (JSONException ex) {
        throw new IOException(ex);
      } finally {
        state = DONE;
      }
    }

    /** Returns the playlist read by {@link #load}, or null. */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public boolean isCancelled() {
      return cancelMode == CancelMode.CANCELLED;
    }

    public boolean hasFailed() {
      return failed;
    }

    public boolean isRunning() {
      return state == RUNNING;
    }

    public boolean isPending() {
      return state == PENDING;
    }
  }
}
