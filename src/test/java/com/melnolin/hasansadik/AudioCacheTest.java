/*
 * Runs AudioCacheService's download, delete, cancel, save/load and merge paths end to end. setUp
 * starts an HttpServer on a free local port with four fixed routes, re-registers the cache names,
 * and listens for every cache and progress broadcast. Most tests drive the service through
 * send/download, which call onStartCommand directly and then AndroidHost.settle(), so downloads,
 * broadcasts and AsyncTasks have finished before the assertions run. The later tests launch the
 * Audio573048 screen and reach the cache through its context-menu group ids.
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
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download cache through AudioCacheService's own intents, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * Prefix of every extra key the cache and downloader read; callers append the key name, as in X
   * + "FROM_URI".
   */
  private static final String X = "com.example.app.extra.";
  /**
   * Short action names in arrival order, such as "DOWNLOADED" or "PROGRESS".
   */
  private final List<String> got = new ArrayList<>();
  /**
   * One entry per broadcast, with -1 when the broadcast has no PROGRESS_BYTES extra.
   */
  private final List<Long> progress = new ArrayList<>();
  private HttpServer server;
  private Context app;

  @Before
  public void setUp() throws IOException
  {
    app = RuntimeEnvironment.getApplication();
    // Each cache file name these tests touch is registered with null before every test.
    for (String f : new String[] {"audio_cache.dat", "Audio573048_cache.dat", "t.dat"})
    {
      AudioCacheService.registerCache(f, null);
    }
    // Port 0 lets the system pick a free port, and url() reads the chosen port back from
    // getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The 20000-byte body is the size that the first test checks on disk and among the progress
    // values.
    server.createContext("/a.wav", e -> answer(e, 200, "audio/wav", new byte[20000]));
    // An HTML content type and a 404 are the two answers that must end in ERROR.
    server.createContext("/page", e -> answer(e, 200, "text/html", "<html/>".getBytes()));
    server.createContext("/missing", e -> answer(e, 404, "text/plain", new byte[0]));
    // Sends 9000 bytes and flushes them, then fires the downloader's CANCEL intent for the same
    // URI straight at the running FileDownloader on the server's thread, and only then sends the
    // rest, so the cancel arrives mid-download.
    server.createContext("/slow", e ->
    {
      e.getResponseHeaders().set("Content-Type", "audio/wav");
      // A length of 0 selects chunked encoding, so the client learns no total size in advance.
      e.sendResponseHeaders(200, 0);
      OutputStream out = e.getResponseBody();
      out.write(new byte[9000]);
      out.flush();
      Intent cancel = new Intent("com.example.app.FileDownloader.action.CANCEL");
      cancel.putExtra(X + "FROM_URI", url("/slow"));
      cancel.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
      AndroidHost.service(FileDownloader.class).onStartCommand(cancel, 0, 999);
      out.write(new byte[9000]);
      out.close();
    });
    server.start();
    IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.PROGRESS");
    // An intent matches only if each of its categories is in the filter, so this admits broadcasts
    // that carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR"})
    {
      filter.addAction("com.example.app.AudioCache.broadcast." + a);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // The greedy pattern strips everything up to the last dot, leaving the final word of the
        // action.
        got.add(intent.getAction().replaceAll(".*\\.", ""));
        progress.add(intent.getLongExtra(X + "PROGRESS_BYTES", -1));
      }
    }, filter);
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private static void answer(HttpExchange e, int code, String type, byte[] body) throws IOException
  {
    e.getResponseHeaders().set("Content-Type", type);
    // For an empty body, -1 tells HttpServer to send no body at all; 0 would mean chunked instead.
    e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    e.getResponseBody().write(body);
    e.close();
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private AudioCacheService send(AudioCacheService service, String action, String extra, String value)
  {
    // This constructor sets both the action and the explicit component; the intent goes to
    // onStartCommand directly with start id 1 rather than through startService.
    Intent intent = new Intent("com.example.app.AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(X + extra, value);
    service.onStartCommand(intent, 0, 1);
    AndroidHost.settle();
    return service;
  }

  private AudioCacheService download(String path)
  {
    // The service comes from AndroidHost, so repeated calls within one test reuse the same running
    // instance.
    return send(AndroidHost.service(AudioCacheService.class), "DOWNLOAD", "FROM_URI", url(path));
  }

  @Test
  public void downloadFetchesIntoCacheOnceThenReportsAlreadyInCache()
  {
    AudioCacheService service = download("/a.wav");
    File file = new File(service.getItemPath(url("/a.wav")));
    assertEquals(20000, file.length());
    assertTrue(service.hasCachedFile(url("/a.wav")));
    assertTrue(progress.contains(20000L));
    assertTrue(got.contains("DOWNLOADED"));

    // Clearing first makes the equality check prove that the second request brings no PROGRESS or
    // DOWNLOADED broadcast.
    got.clear();
    download("/a.wav");
    assertEquals(List.of("ALREADY_IN_CACHE"), got);
  }

  @Test
  public void htmlAnswerOrMissingFileEndsInError()
  {
    // Both paths must each leave exactly one ERROR broadcast, an ERROR status and no file on disk;
    // got is cleared per path.
    for (String path : new String[] {"/page", "/missing"})
    {
      got.clear();
      AudioCacheService service = download(path);
      assertEquals(List.of("ERROR"), got);
      assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url(path)).status);
      assertFalse(new File(service.getItemPath(url(path))).exists());
    }
  }

  @Test
  public void cancelStopsRunningDownload()
  {
    // The /slow handler cancels its own download halfway, so by the time settle returns, the item
    // must be CANCELLED and the partial file gone.
    AudioCacheService service = download("/slow");
    assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(url("/slow")).status);
    assertFalse(got.contains("DOWNLOADED"));
    assertFalse(new File(service.getItemPath(url("/slow"))).exists());
  }

  @Test
  public void deleteRemovesDownloadedFile()
  {
    AudioCacheService service = download("/a.wav");
    File file = new File(service.getItemPath(url("/a.wav")));
    send(service, "DELETE", "FROM_URI", url("/a.wav"));
    assertFalse(file.exists());
    assertFalse(service.hasCachedFile(url("/a.wav")));
    assertTrue(got.contains("DELETED"));
  }

  @Test
  public void downloadOfAnotherCacheFileIsRecordedThereByUpdater() throws IOException
  {
    // Starts the cache service first, then sends the download through app.startService so that
    // settle delivers it to FileDownloader, naming other.dat as the cache file.
    AndroidHost.service(AudioCacheService.class);
    Intent intent = new Intent(app, FileDownloader.class);
    intent.putExtra(X + "FROM_URI", url("/a.wav"));
    intent.putExtra(X + "TO_PATH", new File(app.getCacheDir(), "a.wav").getPath());
    intent.putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
    app.startService(intent);
    AndroidHost.settle();
    // Reads other.dat back from disk, so the entry must have been written to that file, not only
    // kept in memory.
    assertTrue(AudioCacheLoader.load(app, "other.dat").isCached(url("/a.wav")));
    assertTrue(got.contains("DOWNLOADED"));
  }

  @Test
  public void saveCacheThenLoadCacheInNewServiceRestoresMap()
  {
    AudioCacheService service = download("/a.wav");
    send(service, "SAVE_CACHE", "FILENAME", "t.dat");
    // Re-registering t.dat with null before a newly built service loads it means the assertions
    // read what LOAD_CACHE put back.
    AudioCacheService.registerCache("t.dat", null);

    // A fresh instance built outside AndroidHost, so it shares no fields with the service that
    // saved.
    send(Robolectric.buildService(AudioCacheService.class).create().get(), "LOAD_CACHE", "FILENAME", "t.dat");
    CacheItem item = AudioCacheService.getCache("t.dat").getItem(url("/a.wav"));
    assertTrue(item.downloaded);
    assertEquals(service.getItemName(url("/a.wav")), item.fileName);
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
  }

  @Test
  public void screenOpensSharedCacheAndMergesItsOwnFile() throws IOException
  {
    AudioCacheMap own = new AudioCacheMap(8, null);
    own.setCached("http://x/own.wav", true);
    // Writes a screen-specific cache file holding one URL before launch; launching must switch the
    // service to audio_cache.dat, merge that URL in, delete the file and mark it as not found.
    AudioCacheSaver.save(app, "Audio573048_cache.dat", own);

    AndroidHost.launch();
    AudioCacheService service = AndroidHost.service(AudioCacheService.class);
    assertEquals("audio_cache.dat", service.currentFile);
    assertTrue(service.hasCachedFile("http://x/own.wav"));
    assertFalse(app.getFileStreamPath("Audio573048_cache.dat").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio573048_cache.dat"));
  }

  @Test
  public void contextMenuHandlersReachCacheService()
  {
    Audio573048 activity = AndroidHost.launch().get();
    AudioCacheService service = AndroidHost.service(AudioCacheService.class);
    String uri = url("/a.wav");
    SoundboardService sound = AndroidHost.service(SoundboardService.class);
    // Points row 0 at the local server so the menu actions download over real HTTP.
    sound.getPlaylist().getItem(0).uri = uri;

    // Group 12 leaves the URI cached, 19 removes it, 11 caches it again and makes it current, and
    // 18 sets its stored position to 0.
    menu(activity, 12);
    assertTrue(service.hasCachedFile(uri));
    // Registers the cached file's path with the media player shadow, which rejects data sources it
    // has no info for, before the actions that may open it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getItemPath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    menu(activity, 19);
    assertFalse(service.hasCachedFile(uri));
    menu(activity, 11);
    assertTrue(service.hasCachedFile(uri));
    assertEquals(uri, sound.getCurrentItem().uri);
    menu(activity, 18);
    assertEquals(Integer.valueOf(0), service.playbackPositions.get(uri));

    // Forcing DOWNLOADING gives group 13 something to cancel; its CANCEL intent is taken straight
    // from the shadow without settling, because settle would deliver and consume it.
    service.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(13);
    activity.onContextItemSelected(item);
    Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.example.app.FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(uri, cancel.getStringExtra(X + "FROM_URI"));
  }

  @Test
  public void aDownloadedSoundPlaysFromTheCacheAndTheNetworkOtherwise()
  {
    Audio573048 activity = AndroidHost.launch().get();
    SoundboardService sound = AndroidHost.service(SoundboardService.class);
    String uri = url("/a.wav");
    sound.getPlaylist().getItem(0).uri = uri;
    // Only the network source is known to the player here, so this first play must stream.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    activity.onItemClicked(0);
    AndroidHost.settle();
    assertTrue(sound.isStreaming());

    shadowOf(activity).clickMenuItem(R.id.stop);
    menu(activity, 12);
    // Making the network source throw means the second play can only succeed from the file that
    // group 12 downloaded.
    ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException());
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AndroidHost.service(AudioCacheService.class).getItemPath(uri)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    activity.onItemClicked(0);
    AndroidHost.settle();
    assertTrue(sound.isPlaying());
    assertFalse(sound.isStreaming());
  }

  @Test
  public void downloadOfACachedSoundLeavesTheNextDownloadToSaveAndEnd() throws IOException
  {
    // First download fetches, second finds it cached, third is a new URL; the last must be saved
    // to audio_cache.dat and the service must have left the foreground.
    AndroidHost.launch();
    download("/a.wav");
    download("/a.wav");
    AudioCacheService service = download("/a.wav?new");
    assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(url("/a.wav?new")));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  private static void menu(Audio573048 activity, int group)
  {
    // Only the group id matters to onContextItemSelected here, so the item id stays 0.
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    AndroidHost.settle();
  }
}
