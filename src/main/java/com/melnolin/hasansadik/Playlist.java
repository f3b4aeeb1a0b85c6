/*
 * Holds an ordered list of audio items with the current index, play order, repeat mode and player
 * state, and steps through them. moveToNext and moveToPrevious map the current index to a position
 * in play order (the index itself, or its place in shuffleSlots under SHUFFLE), step that position
 * and map it back to an index. PlaylistBuilder turns parallel string arrays into a new Playlist.
 * PlaylistLoader writes a playlist as JSON to a private app file and reads it back, and the
 * Playlist(loader, context) constructor then takes over the loaded fields. Both helpers keep a
 * volatile state that other threads may read.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Playlist
{
  enum LoadMode
  {
    AUTOMATIC
  }

  enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  enum PlaylistOrder
  {
    SEQUENTIAL, SHUFFLE
  }

  // TRACK_ENDED: the current track played to its end by itself.
  enum AdvanceReason
  {
    MANUAL, TRACK_ENDED
  }

  /**
   * Shared by every playlist and created lazily by prepare(); shuffle() calls prepare() first, so
   * it is set before it is used.
   */
  private static Random random;

  String id;
  String title;
  String creator;
  String annotation;
  String info;
  String image;
  String folder;
  String ownerClassName;
  LoadMode loadMode;
  PlaylistBuilder.Source sourceType;
  PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  // The index of the current track, -1 when there is none.
  int savedIndex = -1;
  List<AudioItem> items = new ArrayList<>();
  // The track indexes in the order SHUFFLE plays them.
  List<Integer> shuffleSlots = new ArrayList<>();
  /**
   * Saved and restored by PlaylistLoader with the rest of the playlist.
   */
  AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private Playlist()
  {
  }

  Playlist(PlaylistLoader loader, Context context)
  {
    // The loader must hold a playlist, either after a successful load or through its one-argument
    // constructor; otherwise p is null and this throws NullPointerException.
    Playlist p = loader.playlist;
    id = p.id;
    title = p.title;
    creator = p.creator;
    annotation = p.annotation;
    info = p.info;
    image = p.image;
    folder = p.folder;
    ownerClassName = p.ownerClassName;
    loadMode = p.loadMode;
    sourceType = p.sourceType;
    order = p.order;
    repeatMode = p.repeatMode;
    savedIndex = p.savedIndex;
    // The items and shuffleSlots lists are taken as the same objects, not copied, so changes to
    // them show in both playlists.
    items = p.items;
    shuffleSlots = p.shuffleSlots;
    playerState = p.playerState;
  }

  static boolean isExpandable(Context context)
  {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  static void prepare()
  {
    if (random == null)
    {
      random = new Random();
    }
  }

  int size()
  {
    return items.size();
  }

  /**
   * Two playlists count as the same when owner class name and id match; TextUtils.equals treats
   * two nulls as equal, and titles and items are not compared.
   */
  boolean isSame(Playlist other)
  {
    return other != null && TextUtils.equals(ownerClassName, other.ownerClassName)
        && TextUtils.equals(id, other.id);
  }

  boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index)
  {
    // Returns null for any out-of-range index, including -1 when there is no current track.
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  int getCurrentIndex()
  {
    return savedIndex;
  }

  void setCurrentIndex(int index)
  {
    // There is no bounds check; with an invalid index getCurrentItem returns null and positionOf
    // returns -1.
    savedIndex = index;
  }

  boolean isCurrentIndex(int index)
  {
    return savedIndex == index;
  }

  AudioItem getCurrentItem()
  {
    return getItem(savedIndex);
  }

  void shuffle()
  {
    prepare();
    // Builds a fresh permutation of 0..size-1 and then moves the current track to slot 0, so
    // playback continues from it and the other tracks follow in random order.
    shuffleSlots = new ArrayList<>();

    for (int i = 0; i < items.size(); i++)
    {
      shuffleSlots.add(i);
    }

    Collections.shuffle(shuffleSlots, random);

    // Guards the swap, since indexOf(-1) would give -1 and Collections.swap would throw; a valid
    // index is always found because the slots cover every index. Example: 4 items, savedIndex 2,
    // shuffled to [3,0,2,1]; swapping slot 0 with slot 2 gives [2,0,3,1].
    if (isValidIndex(savedIndex))
    {
      Collections.swap(shuffleSlots, 0, shuffleSlots.indexOf(savedIndex));
    }
  }

  // Returns false when there is no track to go on to; a track that ended by itself stays under ONE_TRACK.
  boolean moveToNext(AdvanceReason reason)
  {
    int n = fitShuffleSlots();

    if (n == 0)
    {
      return false;
    }

    boolean manual = reason == AdvanceReason.MANUAL;

    // ONE_TRACK holds only on an automatic advance; a manual skip still moves on.
    if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(savedIndex))
    {
      return true;
    }

    // With no current track positionOf gives -1, so position becomes 0 and the first track in play
    // order is chosen.
    int position = positionOf(savedIndex) + 1;

    // Reached only when the current track is last in play order. Example: n=3 and current at
    // position 2 gives 3 == n. An automatic advance then stops unless ALL_TRACKS is set; a manual
    // one wraps to position 0.
    if (position == n)
    {
      if (!manual && repeatMode != RepeatMode.ALL_TRACKS)
      {
        return false;
      }

      position = 0;
    }

    savedIndex = indexAt(position);
    return true;
  }

  boolean moveToPrevious()
  {
    // Going back ignores the repeat mode and always wraps.
    int n = fitShuffleSlots();

    if (n == 0)
    {
      return false;
    }

    // Example: current at position 0 gives -1, which wraps to n-1. With no current track, -1-1
    // gives -2, which also lands on the last track.
    int position = positionOf(savedIndex) - 1;
    savedIndex = indexAt(position < 0 ? n - 1 : position);
    return true;
  }

  /**
   * Under SHUFFLE the slots are rebuilt only when their count differs from the item count, for
   * example after items were added; under SEQUENTIAL they are left alone. Returns the item count.
   */
  private int fitShuffleSlots()
  {
    if (order == PlaylistOrder.SHUFFLE && shuffleSlots.size() != items.size())
    {
      shuffle();
    }

    return items.size();
  }

  private int positionOf(int index)
  {
    if (order == PlaylistOrder.SHUFFLE)
    {
      // Returns -1 when the index is not in the slots, for example -1 for no current track.
      return shuffleSlots.indexOf(index);
    }

    // In SEQUENTIAL order a position is the index itself, or -1 when it is out of range.
    return isValidIndex(index) ? index : -1;
  }

  private int indexAt(int position)
  {
    // Callers pass only positions in 0..n-1, so the lookup stays in range.
    return order == PlaylistOrder.SHUFFLE ? shuffleSlots.get(position) : position;
  }

  /**
   * Collects items and settings, then produces a Playlist whose folder is null, savedIndex is -1
   * and shuffleSlots are empty.
   */
  static class PlaylistBuilder
  {
    enum Source
    {
      RESOURCES
    }

    enum State
    {
      PENDING, RUNNING, FINISHED, CANCELLED
    }

    /**
     * Volatile so that a cancel() from another thread is seen by the addTracks loop.
     */
    volatile State state = State.PENDING;
    String id;
    String title;
    String creator;
    String annotation;
    String info;
    String image;
    String ownerClassName;
    Source source;
    LoadMode loadMode;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();

    PlaylistBuilder(Context context)
    {
    }

    PlaylistBuilder(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    /**
     * Replaces any tracks added earlier instead of appending to them.
     */
    void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      items.clear();
      addTracks(files, titles, descriptions, types);
    }

    /**
     * The four arrays are read in parallel by index, so titles, descriptions and types must each
     * be at least as long as files or an ArrayIndexOutOfBoundsException follows. Only the exact
     * type "stream" gives STREAM; anything else, including null, gives AUDIO.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      if (!isCancelled())
      {
        state = State.RUNNING;
      }

      // A cancel stops the loop and keeps the tracks added so far.
      for (int i = 0; i < files.length && !isCancelled(); i++)
      {
        AudioItem item = new AudioItem();
        item.uri = files[i];
        item.title = titles[i];
        item.description = descriptions[i];
        item.type = "stream".equals(types[i]) ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO;
        items.add(item);
      }

      return this;
    }

    Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.title = title;
      playlist.creator = creator;
      playlist.annotation = annotation;
      playlist.info = info;
      playlist.image = image;
      playlist.ownerClassName = ownerClassName;
      playlist.sourceType = source;
      playlist.loadMode = loadMode;
      playlist.order = order;
      playlist.repeatMode = repeatMode;
      // Copies the list so that later addTracks or setTracks calls leave the built playlist
      // unchanged.
      playlist.items = new ArrayList<>(items);

      // A cancelled builder keeps its CANCELLED state but still returns the playlist.
      if (!isCancelled())
      {
        state = State.FINISHED;
      }

      return playlist;
    }

    void cancel()
    {
      state = State.CANCELLED;
    }

    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }
  }

  static class PlaylistLoader
  {
    enum State
    {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    /**
     * Volatile so that a state set on another thread is seen; load checks it before and after
     * reading.
     */
    volatile State state = State.PENDING;
    // When the playlist was saved, in milliseconds since the epoch.
    long timestamp;
    private Playlist playlist;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      // Gives save() a playlist to write and the Playlist constructor one to copy.
      this.playlist = playlist;
    }

    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    // Reads the playlist file from the app's files; FileNotFoundException when there is none.
    void load(Context context, String name) throws IOException
    {
      // An already cancelled loader returns without reading, so both its state and its playlist
      // stay unchanged.
      if (isCancelled())
      {
        return;
      }

      state = State.RUNNING;

      try
      {
        // Reads the whole file into memory in 8 KB chunks before parsing it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);

        try
        {
          byte[] buffer = new byte[8192];

          for (int n; (n = in.read(buffer)) != -1; )
          {
            bytes.write(buffer, 0, n);
          }
        }
        finally
        {
          in.close();
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist p = new Playlist();
        // Keys whose value was null at save time are absent from the file, so the null fallback
        // restores them.
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.creator = json.optString("creator", null);
        p.annotation = json.optString("annotation", null);
        p.info = json.optString("info", null);
        p.image = json.optString("image", null);
        p.folder = json.optString("folder", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        // A missing key gives null, while an unknown constant name throws
        // IllegalArgumentException, which is caught below and reported as an IOException.
        p.loadMode = valueOf(LoadMode.class, json, "loadMode");
        p.sourceType = valueOf(PlaylistBuilder.Source.class, json, "sourceType");
        p.order = valueOf(PlaylistOrder.class, json, "order");
        p.repeatMode = valueOf(RepeatMode.class, json, "repeatMode");
        p.playerState = valueOf(AudioService.PlayerState.class, json, "playerState");
        // savedIndex, shuffleSlots, items, timestamp and each item's type are required; a missing
        // one throws JSONException.
        p.savedIndex = json.getInt("savedIndex");
        JSONArray slots = json.getJSONArray("shuffleSlots");

        for (int i = 0; i < slots.length(); i++)
        {
          p.shuffleSlots.add(slots.getInt(i));
        }

        JSONArray items = json.getJSONArray("items");

        for (int i = 0; i < items.length(); i++)
        {
          JSONObject o = items.getJSONObject(i);
          AudioItem item = new AudioItem();
          item.title = o.optString("title", null);
          item.description = o.optString("description", null);
          item.uri = o.optString("uri", null);
          item.album = o.optString("album", null);
          item.artist = o.optString("artist", null);
          item.year = o.optString("year", null);
          item.type = AudioItem.Type.valueOf(o.getString("type"));
          p.items.add(item);
        }

        timestamp = json.getLong("timestamp");
        // The playlist is assigned only after every field has parsed, so a failed load keeps the
        // previous one.
        playlist = p;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        state = State.FAILED;
        throw new IOException(e);
      }
      catch (IOException e)
      {
        state = State.FAILED;
        throw e;
      }

      // A cancel during reading keeps CANCELLED, although the playlist has already been replaced.
      if (!isCancelled())
      {
        state = State.FINISHED;
      }
    }

    void save(Context context, String name) throws IOException
    {
      // Sets RUNNING even on a cancelled loader; the playlist must be non-null or the first field
      // access throws NullPointerException.
      state = State.RUNNING;

      try
      {
        Playlist p = playlist;
        JSONObject json = new JSONObject();
        json.put("id", p.id);
        json.put("title", p.title);
        json.put("creator", p.creator);
        json.put("annotation", p.annotation);
        json.put("info", p.info);
        json.put("image", p.image);
        json.put("folder", p.folder);
        json.put("ownerClassName", p.ownerClassName);
        // Enums are stored by name, and a null value leaves the key out.
        json.put("loadMode", nameOf(p.loadMode));
        json.put("sourceType", nameOf(p.sourceType));
        json.put("order", nameOf(p.order));
        json.put("repeatMode", nameOf(p.repeatMode));
        json.put("playerState", nameOf(p.playerState));
        json.put("savedIndex", p.savedIndex);
        json.put("shuffleSlots", new JSONArray(p.shuffleSlots));
        JSONArray items = new JSONArray();

        for (AudioItem item : p.items)
        {
          JSONObject o = new JSONObject();
          o.put("title", item.title);
          o.put("description", item.description);
          o.put("uri", item.uri);
          o.put("album", item.album);
          o.put("artist", item.artist);
          o.put("year", item.year);
          // Every item needs a non-null type, or name() throws NullPointerException.
          o.put("type", item.type.name());
          items.put(o);
        }

        json.put("items", items);
        // The timestamp is updated before the write, so it changes even when writing then fails.
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);

        try
        {
          out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
          out.close();
        }
      }
      catch (JSONException e)
      {
        state = State.FAILED;
        throw new IOException(e);
      }
      catch (IOException e)
      {
        state = State.FAILED;
        throw e;
      }

      state = State.FINISHED;
    }

    private static String nameOf(Enum<?> value)
    {
      return value != null ? value.name() : null;
    }

    private static <T extends Enum<T>> T valueOf(Class<T> type, JSONObject json, String key)
    {
      String name = json.optString(key, null);
      return name != null ? Enum.valueOf(type, name) : null;
    }
  }
}
