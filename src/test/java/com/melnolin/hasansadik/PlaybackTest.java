/*
 * Drives the launched Audio573048 screen and the running SoundboardService the way a user would:
 * it taps rows, buttons and menu items, lets time pass on the main looper, then checks the title,
 * the button visibility, the seek bar and the service state. Each helper calls
 * AndroidHost.settle() after its action, so started services, AsyncTasks and queued messages
 * finish before an assertion. Rows 0, 1 and 2 show "Hello", "Good Morning" and "Well Done".
 */
package com.melnolin.hasansadik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  private Audio573048 screen;
  private SoundboardService service;

  @Before
  public void launch()
  {
    screen = AndroidHost.launch().get();
    service = AndroidHost.service(SoundboardService.class);
  }

  @Test
  public void tappingARowPlaysIt()
  {
    tap(1);
    assertEquals("Good Morning", title());
    assertTrue(service.isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    // The bar's maximum equals the sound's length, the same 1381 used for good_morning.wav's
    // duration in the error test.
    assertEquals(1381, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
  }

  @Test
  public void tappingThePlayingRowRestartsIt()
  {
    tap(1);
    // After 600 ms of looper time, tapping the same row must bring the position back under 100.
    play(600);
    assertTrue(service.getCurrentPosition() >= 600);
    tap(1);
    assertTrue(service.getCurrentPosition() < 100);
    assertTrue(service.isPlaying());
    assertEquals("Good Morning", title());
  }

  @Test
  public void theControlsDoWhatTheySay()
  {
    tap(0);
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(service.isPlaying());

    // At the list's ends next and previous wrap round under every repeat mode.
    for (int mode : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
    {
      // Row 2 is the last row, so next lands on row 0 and previous goes back to row 2.
      menu(mode);
      tap(2);
      click(R.id.next);
      assertEquals("Hello", title());
      click(R.id.prev);
      assertEquals("Well Done", title());
      assertTrue(service.isPlaying());
    }

    menu(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void movingTheSeekBarSeeks()
  {
    tap(1);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; the bar's progress must
    // then follow the new position.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, true);
    AndroidHost.settle();
    assertTrue(service.getCurrentPosition() >= 900 && service.getCurrentPosition() < 1000);
    assertTrue(bar.getProgress() >= 900);
  }

  @Test
  public void noisyOutputPauses()
  {
    tap(0);
    // Sends the system's noisy-output broadcast through the application context, where playback
    // must pause.
    screen.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    AndroidHost.settle();
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void aSoundThatFailsEndsInAnErrorShownAsTheTitle() throws IOException
  {
    String message = screen.getString(R.string.track_does_not_exist);

    // The sound can't be opened ...
    ShadowMediaPlayer.addException(source("hello.wav"), new IOException());
    tap(0);
    assertTrue(service.isStopped());
    assertEquals(message, title());

    // ... or the player reports an error.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1381, 0);
    // The error is scheduled 100 ms in, so 200 ms of play crosses it while the title still shows
    // the track.
    info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    ShadowMediaPlayer.addMediaInfo(source("good_morning.wav"), info);
    tap(1);
    assertEquals("Good Morning", title());
    play(200);
    assertTrue(service.isStopped());
    assertEquals(message, title());
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode()
  {
    // OFF: on to the next track, and stop after the last.
    tap(0);
    // 800 ms runs past the end of "Hello", so playback moves on to the next row.
    play(800);
    assertEquals("Good Morning", title());
    assertTrue(service.isPlaying());
    tap(2);
    // 1300 ms runs past the end of the last row, which under OFF stops with the index left at 2.
    play(1300);
    assertTrue(service.isStopped());
    assertEquals(2, service.getPlaylist().getCurrentIndex());

    // ONE_TRACK: the same track again.
    menu(R.id.repeat_mode_single);
    tap(0);
    play(800);
    assertEquals("Hello", title());
    assertTrue(service.isPlaying());

    // ALL_TRACKS: from the last back to the first.
    menu(R.id.repeat_mode_all);
    tap(2);
    play(1300);
    assertEquals("Hello", title());
    assertTrue(service.isPlaying());
  }

  @Test
  public void refreshingTheListKeepsThePlayingSoundsPlace()
  {
    tap(1);
    menu(R.id.refresh);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    // 1500 ms is longer than the 1381 ms "Good Morning", so the kept index plays on into "Well
    // Done".
    play(1500);
    assertEquals("Well Done", title());
  }

  @Test
  public void goToCurrentSoundScrollsTheListToIt()
  {
    menu(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();

    tap(2);
    View list = screen.findViewById(R.id.recycler);
    // Shrinking the list to one row's height leaves a single fully visible row, so the first
    // visible position shows where the menu action scrolled.
    list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, row(0).getHeight()));
    AndroidHost.settle();
    list.scrollTo(0, 0);
    menu(R.id.goto_current_track);
    assertEquals(2, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    // A successful jump shows no toast; the reset above cleared the earlier one.
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void theCurrentRowShowsWhetherItPlaysOrIsPaused()
  {
    tap(1);
    assertEquals(android.R.drawable.ic_media_play, mark(1));
    assertEquals(0, mark(0));
    click(R.id.pause);
    assertEquals(android.R.drawable.ic_media_pause, mark(1));
    menu(R.id.stop);
    assertEquals(0, mark(1));
  }

  private TextView row(int row)
  {
    // Rows are the children of the recycler's first child view, counted from 0.
    return (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row);
  }

  private int mark(int row)
  {
    Drawable icon = row(row).getCompoundDrawables()[0];
    // 0 when the row has no left compound drawable, otherwise the resource id the icon was made
    // from.
    return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
  }

  private void tap(int row)
  {
    row(row).performClick();
    AndroidHost.settle();
  }

  private void click(int id)
  {
    screen.findViewById(id).performClick();
    AndroidHost.settle();
  }

  private void menu(int id)
  {
    shadowOf(screen).clickMenuItem(id);
    AndroidHost.settle();
  }

  private void play(long millis)
  {
    // Moves the main looper's clock forward so that scheduled player events, such as completion or
    // an injected error, fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    AndroidHost.settle();
  }

  private String title()
  {
    return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
  }

  private DataSource source(String file) throws IOException
  {
    try (AssetFileDescriptor afd = screen.getAssets().openFd(file))
    {
      // Built from an asset descriptor, the same form AndroidHost registers, so an exception or
      // info added here replaces the one launch() set for that sound.
      return DataSource.toDataSource(afd);
    }
  }
}
