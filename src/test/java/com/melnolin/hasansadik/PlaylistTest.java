/*
 * Checks how Audio573048_PlaylistManager builds, saves, reloads and refreshes the playlist JSON,
 * and how Playlist walks its items under each order and repeat mode. The launch-based tests record
 * the short names of the manager's local broadcasts in heard, and they read or overwrite the saved
 * file directly in the app's files directory. The last two tests use Playlist on its own, with no
 * screen.
 */
package com.melnolin.hasansadik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Saved playlist in the app's files directory; saved() reads it and write() replaces it.
   */
  private static final String FILE = "Audio573048_playlist.json";
  private final Context app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<>();

  private void listen()
  {
    IntentFilter filter = new IntentFilter(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    // CATEGORY_DEFAULT lets the manager's broadcasts match if they carry that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Keeps only the text after the last dot, such as "PLAYLIST_SAVED".
        heard.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    }, filter);
  }

  private JSONObject saved() throws Exception
  {
    return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
  }

  private void write(String text) throws Exception
  {
    // Mode 0 is MODE_PRIVATE, which replaces the file's whole contents.
    try (FileOutputStream out = app.openFileOutput(FILE, 0))
    {
      out.write(text.getBytes("UTF-8"));
    }
  }

  private static String shownTitle(Audio573048 a, int i)
  {
    // Reads the title from the adapter's data rather than from a row view.
    return ((TrackAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(i).title;
  }

  private static void click(Audio573048 a, int id)
  {
    a.findViewById(id).performClick();
    AndroidHost.settle();
  }

  private static void restart(ActivityController<Audio573048> c)
  {
    // Ends the first activity's lifecycle before the next launch creates a new one.
    c.pause().stop().destroy();
    AndroidHost.settle();
  }

  private Audio573048 relaunchWithSavedTitle(String title) throws Exception
  {
    // The first launch writes the file; its first title is then edited on disk, so a second launch
    // shows whether it loaded the file or rebuilt the list.
    restart(AndroidHost.launch());
    JSONObject json = saved();
    json.getJSONArray("items").getJSONObject(0).put("title", title);
    write(json.toString());
    // Listening starts only now, so heard holds just the second launch's broadcasts.
    listen();
    return AndroidHost.launch().get();
  }

  @Test
  public void firstLaunchExpandsTheArraysAndSavesJson() throws Exception
  {
    listen();
    Audio573048 a = AndroidHost.launch().get();
    // With no file present, the broadcasts must arrive in exactly this order.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals("Well Done", shownTitle(a, 2));
    JSONObject item = saved().getJSONArray("items").getJSONObject(1);
    // Item 1's title, uri and type joined with '|'.
    assertEquals("Good Morning|good_morning.wav|AUDIO",
        item.getString("title") + "|" + item.getString("uri") + "|" + item.getString("type"));
  }

  @Test
  public void secondLaunchLoadsTheSavedFile() throws Exception
  {
    Audio573048 a = relaunchWithSavedTitle("Saved hello");
    assertEquals("PLAYLIST_LOADED", heard.get(0));
    assertEquals("Saved hello", shownTitle(a, 0));
  }

  @Test
  public void refreshExpandsTheArraysAgain() throws Exception
  {
    Audio573048 a = relaunchWithSavedTitle("Saved hello");
    heard.clear();
    shadowOf(a).clickMenuItem(R.id.refresh);
    AndroidHost.settle();
    // Refresh must rebuild from the arrays without loading, replacing "Saved hello" with "Hello"
    // both on screen and in the file.
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals("Hello", shownTitle(a, 0));
    assertEquals("Hello", saved().getJSONArray("items").getJSONObject(0).getString("title"));
  }

  @Test
  public void corruptSavedFileIsNotLoadedAndExpandedAfresh() throws Exception
  {
    // Truncated JSON, which must count as not loaded, after which the three tracks are expanded
    // and saved afresh.
    write("{\"items\": [");
    listen();
    AndroidHost.launch();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals(3, saved().getJSONArray("items").length());
  }

  @Test
  public void shuffleAndRepeatSetTheWalkAndSurviveARestart()
  {
    ActivityController<Audio573048> first = AndroidHost.launch();
    click(first.get(), R.id.indicator_shuffle);
    click(first.get(), R.id.indicator_repeat);
    restart(first);
    // Slots are copied after the restart and before the relaunch, so the comparison checks what
    // the next launch restores.
    List<Integer> slots = new ArrayList<>(Audio573048_PlaylistManager.getCurrentPlaylist().shuffleSlots);
    Audio573048 a = AndroidHost.launch().get();
    Playlist p = Audio573048_PlaylistManager.getCurrentPlaylist();
    assertEquals(Playlist.PlaylistOrder.SHUFFLE, p.order);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
    assertEquals(slots, p.shuffleSlots);
    // Two manual steps end on slot 1 and one step back on slot 0; three seconds of looper time
    // under ONE_TRACK must then leave the index unchanged.
    click(a, R.id.next);
    click(a, R.id.next);
    assertEquals(slots.get(1), (Integer) p.getCurrentIndex());
    click(a, R.id.prev);
    assertEquals(slots.get(0), (Integer) p.getCurrentIndex());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    AndroidHost.settle();
    assertEquals(slots.get(0), (Integer) p.getCurrentIndex());
  }

  @Test
  public void shareSendsTheTrackText()
  {
    Audio573048 a = AndroidHost.launch().get();
    // The context-menu share for group 4 carries "Good Morning"; after row 2 plays, the
    // options-menu share carries "Well Done".
    a.onContextItemSelected(new RoboMenu(a).add(4, 1, 0, "Share"));
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(a.getString(R.string.listening_to, "Good Morning"), sent.getStringExtra(Intent.EXTRA_TEXT));
    a.onItemClicked(2);
    AndroidHost.settle();
    shadowOf(a).clickMenuItem(R.id.share);
    sent = shadowOf(a).getNextStartedActivity();
    assertEquals(a.getString(R.string.listening_to, "Well Done"), sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void nextAndPreviousFollowTheOrderAndRepeatMode()
  {
    Playlist p = new Playlist.PlaylistBuilder("id", "t")
        .addTracks(new String[] {"a", "b", "c"}, new String[3], new String[3], new String[3]).build();
    Playlist empty = new Playlist.PlaylistBuilder("id", "t").build();
    // An empty playlist moves neither forward nor back.
    assertFalse(empty.moveToNext(Playlist.AdvanceReason.MANUAL) || empty.moveToPrevious());
    p.setCurrentIndex(2);
    // On the last item with this repeat mode, a track ending returns false and stays put, while a
    // manual next wraps round to 0.
    assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    p.moveToPrevious();
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps index 0 when a track ends, but a manual next still moves on to 1.
    assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, p.getCurrentIndex());
    p.moveToNext(Playlist.AdvanceReason.MANUAL);
    assertEquals(1, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.OFF;
    p.order = Playlist.PlaylistOrder.SHUFFLE;
    // With the current index at 1, the shuffle must be a permutation of 0..2 whose first slot is
    // 1.
    p.shuffle();
    List<Integer> slots = p.shuffleSlots;
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(slots));
    assertEquals(1, (int) slots.get(0));
    p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
    assertEquals((int) slots.get(1), p.getCurrentIndex());
    p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
    // Two ended steps reach the last slot, where a third returns false; previous then steps back
    // to slot 1.
    assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
    p.moveToPrevious();
    assertEquals((int) slots.get(1), p.getCurrentIndex());
  }

  @Test
  public void playlistRoundTripsThroughJson() throws Exception
  {
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("list", "Title");
    b.creator = "c";
    b.annotation = "n";
    b.info = "i";
    b.image = "m";
    b.ownerClassName = "Owner";
    b.source = Playlist.PlaylistBuilder.Source.RESOURCES;
    b.loadMode = Playlist.LoadMode.AUTOMATIC;
    b.order = Playlist.PlaylistOrder.SHUFFLE;
    b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Playlist p = b.addTracks(new String[] {"a.wav", "http://h/s"}, new String[] {"A", "S"},
        new String[] {"d", "e"}, new String[] {"audio", "stream"}).build();
    p.folder = "f";
    p.setCurrentIndex(1);
    p.shuffle();
    p.playerState = AudioService.PlayerState.Paused;
    p.getItem(0).album = "al";
    p.getItem(0).artist = "ar";
    p.getItem(0).year = "1999";
    // The playlist-taking loader writes the file, and the no-argument one is filled by load() and
    // handed to the Playlist constructor; the timestamp must survive the trip.
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
    saver.save(app, "t.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "t.json");
    Playlist q = new Playlist(loader, app);
    assertEquals(saver.timestamp, loader.timestamp);
    assertEquals(p.items, q.items);
    assertTrue(q.getItem(1).type.isLiveStream());
    // All the fields compared as one list, so a mismatch prints both sides in full.
    assertEquals(Arrays.asList(p.id, p.title, p.creator, p.annotation, p.info, p.image, p.folder,
        p.ownerClassName, p.sourceType, p.loadMode, p.order, p.repeatMode, p.savedIndex, p.shuffleSlots,
        p.playerState), Arrays.asList(q.id, q.title, q.creator, q.annotation, q.info, q.image, q.folder,
        q.ownerClassName, q.sourceType, q.loadMode, q.order, q.repeatMode, q.savedIndex, q.shuffleSlots,
        q.playerState));
  }
}
