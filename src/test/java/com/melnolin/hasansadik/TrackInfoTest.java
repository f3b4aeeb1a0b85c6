/*
 * Tests the track info dialog for asset sounds, tagless sounds and live streams, plus the
 * background task behind it. Sounds come either from the default playlist or from a one-track
 * playlist that launchWith saves before launch. Streams point at a local HttpServer whose handler
 * serves a fixed sequence of bodies and records each request path in pages, so tests can count
 * fetches. openTrackInfo opens the dialog through the row's long-press menu, and assertShown reads
 * its six fields in a fixed order. The server is stopped after each test.
 */
package com.melnolin.hasansadik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  private HttpServer server;
  private final List<String> pages = new ArrayList<>();

  @After
  public void stopServer()
  {
    if (server != null)
    {
      // A delay of 0 stops the server at once, freeing the port for the next test.
      server.stop(0);
    }
  }

  @Test
  public void assetSoundShowsItsTags() throws Exception
  {
    Audio573048 activity = AndroidHost.launch().get();
    // The host's part: the retriever's shadow keys a descriptor by its offset, the asset's place in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

    try (AssetFileDescriptor afd = activity.getAssets().openFd("hello.wav"))
    {
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hasan");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Greetings");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    trackInfo(activity, "Hello");
    // The sound is not a stream, so the stream-status field is hidden and expected as null.
    assertShown("Hello", "Hasan", "Greetings", "2019", null, "A friendly hello.");
  }

  @Test
  public void soundWithoutTagsShowsTitleAndDescription()
  {
    trackInfo(AndroidHost.launch().get(), "Good Morning");
    assertShown("Good Morning", null, null, null, null, "Good morning, everyone.");
  }

  @Test
  public void liveStreamShowsShoutcastFigures() throws Exception
  {
    // In order the body gives 12 current listeners, status 1, peak 30, max 100, 9 unique, bitrate
    // 128, and then the stream title, which keeps its own comma.
    trackInfo(launchWith(serve("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>"), "stream"), "Radio");
    String nl = System.lineSeparator();
    assertShown("Radio" + nl + nl + "Band - Song, live", null, null, null,
        "Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
            + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "Live radio.");
  }

  @Test
  public void unreadablePageShowsPlainInfoAndIsRememberedAsBad() throws Exception
  {
    String uri = serve("Not a status page");
    Audio573048 activity = launchWith(uri, "stream");

    for (int i = 0; i < 2; i++)
    {
      trackInfo(activity, "Radio");
      assertShown("Radio", null, null, null, null, "Live radio.");
      // Closing with the positive button leaves the activity ready for the second open.
      shadowOf(ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
    }

    // The bad page was fetched once (pages has one entry); the URI is then kept as bad, so the
    // second open shows plain info without fetching again.
    assertEquals(uri, activity.lastBadHtml);
    assertEquals(1, pages.size());
  }

  @Test
  public void missingFileShowsFailureToast() throws Exception
  {
    Audio573048 activity = launchWith("missing.wav", "audio");
    trackInfo(activity, "Radio");
    assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void backDuringProgressCancelsTheTask()
  {
    Audio573048 activity = AndroidHost.launch().get();
    List<Runnable> queued = new ArrayList<>();
    // The executor only queues the task's background work, so the task is still in progress when
    // back is pressed.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    openTrackInfo(activity, "Hello");
    TrackInfoTask task = activity.trackInfoTask;
    ShadowDialog.getLatestDialog().onBackPressed();
    AndroidHost.settle();
    // The held work runs only after the cancel, checking that a late run leaves the task cancelled
    // and the activity's fields cleared.
    queued.get(0).run();
    AndroidHost.settle();

    assertTrue(task.isCancelled());
    assertNull(activity.trackInfoTask);
    assertNull(activity.gettingTrackInfo);
    assertNull(shadowOf(activity).getDialogById(2));
  }

  @Test
  public void statusPageParsingAndErrorCodes() throws Exception
  {
    // Four bodies in order: a valid page with a space before a field and an empty title, a
    // non-numeric field, too few fields, and an empty page; later requests keep getting the last
    // one.
    String uri = serve("5, 0,7,50,4,64,", "x,1,2,3,4,5,6", "1,2,3", "");
    List<String> calls = new ArrayList<>();
    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
    {
      @Override
      public void onMetadataFetched(TrackMetadata m)
      {
        // A failed fetch reports its code first and then TrackMetadata.empty(), which is why every
        // failure adds two entries.
        calls.add(m == TrackMetadata.empty() ? "empty" : m.currentListeners + "/" + m.status + "/"
            + m.peakListeners + "/" + m.maxListeners + "/" + m.uniqueListeners + "/" + m.bitrate + "/" + m.getStreamTitle());
      }

      @Override
      public void onFetchFailed(String url, int code)
      {
        calls.add(url + " " + code);
      }
    };

    AndroidHost.settle();

    for (int i = 0; i < 5; i++)
    {
      if (i == 4)
      {
        // The fifth fetch runs with the server stopped, so it fails to connect and reports -1,
        // unlike the -3 of the three unreadable bodies.
        server.stop(0);
      }

      new MetadataFetchTask(listener).execute(uri);
      AndroidHost.settle();
    }

    // One success and four failures make nine entries: the first fetch, then a code and "empty"
    // for each of the others.
    assertEquals(List.of("5/0/7/50/4/64/", uri + " -3", "empty", uri + " -3", "empty",
        uri + " -3", "empty", uri + " -1", "empty"), calls);
  }

  private String serve(String... bodies) throws Exception
  {
    // Port 0 lets the system pick a free port, read back through getAddress for the returned URI.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The status page is served only at /7.html on the stream's host and port, while the returned
    // URI ends in /stream.
    server.createContext("/7.html", exchange ->
    {
      // The index is taken before this request is recorded, so with four bodies the first request
      // gets index 0 and the fifth and later get index 3.
      byte[] body = bodies[Math.min(pages.size(), bodies.length - 1)].getBytes("UTF-8");
      pages.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  private static Audio573048 launchWith(String uri, String type) throws Exception
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "Radio");
    // One track with the given uri and type, titled Radio, so tests find its row by that title.
    builder.addTracks(new String[]{ uri }, new String[]{ "Radio" }, new String[]{ "Live radio." }, new String[]{ type });
    new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio573048_playlist.json");
    return AndroidHost.launch().get();
  }

  // Long-presses the row and picks the context menu's first item, Track info.
  private static void openTrackInfo(Audio573048 activity, String title)
  {
    ArrayList<View> rows = new ArrayList<>();
    activity.findViewById(R.id.recycler).findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
    rows.get(0).performLongClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
  }

  private static void trackInfo(Audio573048 activity, String title)
  {
    openTrackInfo(activity, title);
    AndroidHost.settle();
  }

  /**
   * Texts run in the order of ids: title, artist, album, year, stream status, description; null
   * expects that field to be hidden.
   */
  private static void assertShown(String... texts)
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };

    for (int i = 0; i < ids.length; i++)
    {
      TextView view = dialog.findViewById(ids[i]);
      assertEquals(texts[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }
  }
}
