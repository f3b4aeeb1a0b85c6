/*
 * Shows one audio playlist as a scrolling track list with a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and drives playback by sending action intents to a bound
 * playback service. onStart binds the playback and cache services and registers local broadcast
 * receivers, whose callbacks keep the transport bar current; onStop saves the playlist, unbinds
 * and unregisters. The playlist is either built directly from string-array resources or, when it
 * is expandable, loaded, expanded and saved in the background by the playlist manager service,
 * which reports back through PlaylistManagerReceiver. Long-pressing a track offers track info,
 * sharing, downloads, and setting it as a ringtone, notification or alarm sound; the sound actions
 * pass through a write-settings step and a storage-permission step before SetRingtoneService is
 * started. After the cache service connects, CacheSyncTask checks each track's cache status
 * against storage and the player state.
 */
package com.melnolin.hasansadik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * onCreate registers the activity as the click listener for the transport buttons, and
 * refreshPlaylistView passes it three times to the TrackAdapter constructor, so row clicks and row
 * long-presses come back to onItemClicked and onCreateTrackContextMenu.
 */
public class Audio573048 extends AndromoActivity implements View.OnClickListener,
    TrackAdapter.OnItemClickListener, TrackAdapter.OnTrackContextMenuListener
{
  // region FIELDS
  private static final String ACTIVITY_TYPE = "Audio";

  /**
   * Shared by every instance; isParentReachable asks it whether the current theme includes the
   * "material" theme before it allows navigation to a parent.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  private static boolean enabled = true;

  /**
   * Builds the event name from the type string, so "Audio" becomes "audio_event".
   */
  private static String analyticsEvent() { return ACTIVITY_TYPE.toLowerCase() + "_event"; }

  /**
   * Keys in the activity-private preferences returned by getPreferences. saveListPosition writes
   * both keys, while restoreListPosition reads only the list index and defaults to row 0.
   */
  private static final String SAVED_LIST_INDEX_KEY = "listIndex";
  private static final String SAVED_PLAYER_STATE_KEY = "playerState";

  // Context menu groups and permission request codes.
  private static final int RINGTONE_REQUEST_CODE = 1;
  /**
   * Each of these three values serves two roles: it is the context-menu group id added in
   * onCreateTrackContextMenu, and it is the request code of the storage permission request, so
   * onRequestPermissionsResult can map a result back to ringtone, notification or alarm.
   */
  private static final int NOTIFICATION_REQUEST_CODE = 2;
  private static final int ALARM_REQUEST_CODE = 3;

  // Sound types passed to the ringtone service.
  private static final int RINGTONE_TYPE = 1;
  /**
   * setAsSound sends these values to SetRingtoneService in the ringtone type extra.
   * getSoundTypeName turns them into display names and throws for any other value, so 3 is not a
   * valid type here.
   */
  private static final int NOTIFICATION_TYPE = 2;
  private static final int ALARM_TYPE = 4;

  // The stuff we need to get info from.
  private Playlist playlist;
  /**
   * Protected so that CacheSyncTask can reach the adapter through its activity reference. It is
   * created in onCreate, and most refresh paths read it without a null check.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The background metadata task started for dialog 3. It is cancelled when that progress dialog
   * is cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Position of this class in the activity class-name array, computed once in onCreate. It stays
   * -1 when no entry matches, and it is passed to ActivityTitles when a share needs a fallback
   * title.
   */
  int activityIndex = -1;

  // Stuff for handling user requests.
  private int pendingRequestCode = -1;
  /**
   * Hold the sound action (as a request code) and the track that are waiting on a permission; -1
   * in either field means nothing is pending. They carry the request across the trip to the system
   * settings screen and the permission dialog.
   */
  private int pendingTrackIndex = -1;

  /**
   * Last toolbar background colour received in onToolbarSwatchReady; it is also painted onto the
   * music controls bar.
   */
  private int toolbarColor;

  // Stuff for the musical user interface.
  private TextView titleView;
  /**
   * Looked up in onCreate, and again in updatePlayPauseButtons if still null. When both buttons
   * exist, each updatePlayPauseButtons call leaves exactly one of them visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * refreshPlaybackUi looks this up again on every call, and onStop sets it to null, so
   * progressUpdater and the position broadcasts stop touching it while the activity is stopped.
   */
  private SeekBar seekBar;
  /**
   * Cached lazily by setCurrentTimeText and setTotalTimeText. The blink runnable and stopBlinking
   * do nothing until currentTimeView has been found.
   */
  private TextView currentTimeView, totalTimeView;

  // The player type and service we are currently using.
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The bound playback service, set by playbackConnection and cleared only in onDestroy. Callers
   * must null-check it; isCurrentPlaylistActive also requires the service's playlist to be the
   * same as this activity's.
   */
  private AudioService audioService;

  /**
   * Bound cache service, or null before cacheConnection connects. While it is null, the download
   * and delete actions start AudioCacheService with an intent instead.
   */
  private AudioCacheService audioCacheService;
  /**
   * showToast creates this once and reuses it, so a new message replaces the text of the toast
   * already on screen instead of queueing a second toast.
   */
  private Toast toast = null;
  /**
   * serviceBound means the playback connection is established; serviceBinding means a bind call
   * has been made. onStart binds only when neither flag is set, and onStop unbinds when either is
   * set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set from the bindService return value in onStart and again when the cache service connects. It
   * is cleared in onStop after unbinding, and on disconnect.
   */
  private boolean cacheBound;

  /**
   * The three receivers below are registered with this manager in onStart and unregistered and
   * nulled in onStop, so they receive broadcasts only while the activity is started.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Initial tint colours. applyThemeColors, called at the end of onCreate and from
   * onToolbarSwatchReady, replaces both.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Dropped when the cache service disconnects.
   */
  private CacheStatusListener fetchRequest;
  /**
   * The running cache check. cacheConnection starts it and onStop cancels it; a new connection
   * replaces the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * True while the track info dialog (id 2) is meant to be open. It is saved and restored across
   * recreation, and the dialog's OK button and cancel listener clear it.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The track whose details are being fetched behind the progress dialog (id 3). It is parcelled
   * into the saved state, and a non-null value stops onCreate from accepting a day-old saved
   * playlist.
   */
  AudioItem gettingTrackInfo;
  /**
   * Text for the sections of the track info dialog. showTrackInfo fills these fields and
   * onPrepareDialog reads them; a null or empty value hides that section. All of them are saved
   * and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
   * onPrepareDialog reapplies it; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Holds the text last passed to setTitleText. Several paths compare it with the no_track string
   * to decide whether the title may be replaced or cleared.
   */
  private String statusText;

  /**
   * A stream URI whose metadata is not fetched again: isNewHtml returns false for it, so
   * onPrepareDialog shows empty stream info instead. It is saved with the instance state under the
   * LastBad7Html key.
   */
  volatile String lastBadHtml;

  /**
   * The visibility that the next blink tick applies to the current time text; it flips after each
   * tick.
   */
  private boolean blinkVisible = false;
  /**
   * Whether the playlist comes from the playlist manager service instead of straight from
   * resources. It decides the load path in onCreate and onRestart, and whether onStop saves the
   * playlist.
   */
  private boolean playlistExpandable;
  /**
   * Set when a refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu then shows the spinner once it has found the item.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes that
   * action.
   */
  private boolean needRefresh;
  /**
   * When set, playback of track 0 is requested once both the playlist and the service are
   * available; each auto-play path clears it.
   */
  private boolean needsAutoPlay;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that
   * constructs the activity, which is the main thread. It is used to move track info results and
   * error toasts back onto the UI.
   */
  private final Handler handler = new Handler();

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  /**
   * Display rotation read in onCreate; it stays -1 when no display was returned.
   */
  private int displayRotation = -1;

  // Whether to show the option to set files as alarms.
  private boolean alarmEnabled = true;

  // Whether to show the option to set files as notifications.
  private boolean notificationEnabled = true;

  // Whether to show the option to set files as ringtones.
  private boolean ringtoneEnabled = true;

  // Whether to show the option to share tracks.
  private boolean shareEnabled = true;

  // Whether the share action is shown in the toolbar.
  private boolean shareInToolbar = true;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
   * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * The refresh item of the current options menu. It is null when the menu is not built yet or
   * refresh was removed; the spinner helpers act on it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Connection to the playback service. On connect it first refreshes the transport bar, then
   * reconciles playlists: an equivalent service playlist replaces ours so both share one object
   * and one current index, and a service with no playlist is given ours. Any pending auto-play
   * runs last.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. Its get() result can be null, which is why
      // the later steps test audioService.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      refreshPlaybackUi();

      // A paused track in this playlist restarts the blinking time display that the new activity
      // would not otherwise show.
      if (audioService != null && isCurrentPlaylistActive() &&
          audioService.getState() == AudioService.PlayerState.Paused)
      {
        startBlinking();
      }

      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();

        // An empty service playlist counts as no playlist, so the else branch hands ours to the
        // service.
        if (serviceList != null && serviceList.size() != 0)
        {
          if (playlist.isSame(serviceList))
          {
            // Use the service's copy of this playlist.
            playlist = serviceList;
            // Resets the service's start position to 0 and drops any resume request, the same
            // reset playTrack performs before it sends a play intent.
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);

            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeRequested(false);
        }

        // Unlike refreshPlaylistView, this path plays the requested track without checking whether
        // the service is already playing something. The index comes from the launch intent and is
        // consumed once.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        }
        else if (needsAutoPlay)
        {
          playTrack(0);
          needsAutoPlay = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag changes; audioService keeps pointing at the old service until onDestroy or
      // the next connection.
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. On connect it points the service at the shared cache file,
   * asks AudioCacheLoader to merge this activity's own cache file into it, and then starts
   * CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;

      // Switch the cache service over to the shared cache file.
      AudioCacheService service = audioCacheService;

      if ("audio_cache.dat".length() > 0)
      {
        // When a cache map is loaded, a switch happens only if another file is current. A named
        // current file is saved first and the switch is made with the second argument false; an
        // empty current name switches with true.
        if (service.cacheMap != null)
        {
          if (!"audio_cache.dat".equals(service.currentFile))
          {
            if (service.currentFile == null || service.currentFile.length() <= 0)
            {
              service.switchCache("audio_cache.dat", true);
            }
            else
            {
              service.startSave(service.currentFile);
              service.switchCache("audio_cache.dat", false);
            }
          }
        }
        else
        {
          // No cache map is loaded yet, so the service switches to the shared file with the second
          // argument false.
          service.switchCache("audio_cache.dat", false);
        }
      }

      // Merge this activity's own cache file into the shared one.
      AudioCacheService mergeService = audioCacheService;

      // Merging is skipped when the service has marked this file as not found, or when the file is
      // already the current one. The loader is asked to delete the file after merging.
      if ("Audio573048_cache.dat".length() > 0 &&
          !AudioCacheService.isMarkedNotFound(mergeService, "Audio573048_cache.dat") &&
          !"Audio573048_cache.dat".equals(mergeService.currentFile))
      {
        Intent intent = new Intent(mergeService, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", "Audio573048_cache.dat");
        intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
        mergeService.startService(intent);
      }

      // Started only here, after the cache service is bound, because doInBackground reads
      // audioCacheService and does nothing while it is null.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audio = Audio573048.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // fetchRequest is dropped together with the binding.
      fetchRequest = null;
    }
  };

  /**
   * Tick action for the paused-state blink: each run switches the current time text between
   * visible and invisible. startBlinking posts it with the controller's interval; stopBlinking
   * stops the controller and forces the text visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Toggle the current time display while paused.
      if (currentTimeView != null)
      {
        // Example: when blinkVisible is false, the first tick hides the text and sets the flag
        // true, and the second tick shows the text again.
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service once per second. It posts itself again
   * only while the service reports playing, so pausing or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();

          // -1 means the service has no position, and the text falls back to 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // Posted on the seek bar rather than the handler, so the callback runs on the UI
            // thread that owns the seek bar.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  // endregion

  // region OVERRIDDEN METHODS
  @Override
  public final void onItemClicked(int position)
  {
    // Handle a click on a track row.
    if (position < 0)
    {
      // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
      return;
    }

    // playTrack updates the playlist's current index even when the service is not bound yet.
    playTrack(position);

    analyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item id is the track position, and the group id selects the action that
   * onContextItemSelected reads back. Nothing is added when the playlist is missing or the
   * position is invalid.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Build a context menu for the track that was long-clicked.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Group 6 is the track info action. It is offered only when the row has an item, because
        // the dialog needs one.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry requires hasTelephony, which is true unless the device reports no phone
      // type.
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(NOTIFICATION_REQUEST_CODE, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        // Group 4 is the share action.
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio573048_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from the same array that onCreate scans to find activityIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() { return themeHelper.hasTheme(this, "material"); }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Request code 50 comes from the system write-settings screen opened by
   * showWriteSettingsRationale. The result code is not used: canWriteSettings checks access again,
   * and on success the saved request moves on to the storage permission step; otherwise the
   * pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // It's allowed - if we have stuff to process do it
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          checkStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        // Wasn't allowed to modify settings? Ignore our saved variables
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    // Other request codes go to the base class as well.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Runs when the user returns from another activity. For an expandable playlist it refreshes ads
   * and checks the playlist manager's status: an expanded playlist is expanded again, and a saved
   * one is reloaded with a maximum age of one day (1000 × 60 × 60 × 24 = 86,400,000 ms).
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Audio573048_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Load the playlist in the background.
        startPlaylistLoad(1000 * 60 * 60 * 24);
      }
    }
  }

  /**
   * The item id holds the track position set in onCreateTrackContextMenu, and the group id picks
   * the action. Handled groups return true; an id of -1 and unknown groups fall through to the
   * base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Handle clicks on the above context menu items.
    int trackIndex = menuItem.getItemId();

    if (trackIndex == -1)
    {
      return super.onContextItemSelected(menuItem);
    }


    // Groups 1 to 3 follow one pattern. Without write-settings access, showWriteSettingsRationale
    // first sends the user to system settings and onActivityResult continues afterwards; with
    // access, checkStorageAndSetSound handles the storage permission and starts the ringtone
    // service.
    switch (menuItem.getGroupId())
    {
      case RINGTONE_REQUEST_CODE:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(RINGTONE_REQUEST_CODE, trackIndex);
          }
          else
          {
            // Show rationale and request permission.
            showWriteSettingsRationale(RINGTONE_REQUEST_CODE, trackIndex);
          }
        }

        break;
      case NOTIFICATION_REQUEST_CODE:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(NOTIFICATION_REQUEST_CODE, trackIndex);
          }
          else
          {
            // Show rationale and request permission.
            showWriteSettingsRationale(NOTIFICATION_REQUEST_CODE, trackIndex);
          }
        }

        break;
      case ALARM_REQUEST_CODE:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(ALARM_REQUEST_CODE, trackIndex);
          }
          else
          {
            // Show rationale and request permission.
            showWriteSettingsRationale(ALARM_REQUEST_CODE, trackIndex);
          }
        }

        break;
      case 4:
        if (shareEnabled)
        {
          // The share text comes from buildTrackText. An empty result, from an untitled item with
          // no URI, falls back to the activity title.
          Intent intent = null;

          if (playlist != null)
          {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
              String text = buildTrackText(item);

              // Example: an item with no title and a null or empty URI yields "", so the text
              // becomes the listening_to string filled with the activity title.
              if (text.length() == 0)
              {
                String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                text = getString(R.string.listening_to, activityTitle);
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            // intent stays null when the playlist or the item is missing, so only the error toast
            // is shown.
            startActivity(intent);
          }
        }

        break;
      case 6:
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null)
          {
            gettingTrackInfo = item;
            // Dialog 3 is the progress dialog. onPrepareDialog reads gettingTrackInfo to start the
            // fetch, and showTrackInfo later opens the info dialog.
            showDialog(3);
          }
        }

        break;
      // Group 11 downloads a downloadable, non-stream track and asks for it to be played. The play
      // request and a playlist-load request are wrapped in PendingIntents and handed to the cache
      // service along with the download request.
      case 11:
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // IdGenerator supplies a fresh request code for each PendingIntent. PendingIntents
            // that differ only in their extras but share a request code are treated as the same,
            // so this keeps requests for different tracks apart.
            int pi = IdGenerator.next();
            Playlist list = playlist;
            String title = item.title;

            // Intent for playing the track.
            Intent playIntent = new Intent("com.melnolin.hasansadik.soundboard.action.PLAY", null, this,
                SoundboardService.class);
            playIntent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);

            if (list != null)
            {
              playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_ID", list.id);
            }

            playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX",
                Audio573048_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.example.audioapp.extra.TITLE", title);
            }

            // Intent for loading the playlist.
            Intent loadIntent = Audio573048_PlaylistManager.createLoadIntent(this, "Audio573048_playlist.json");
            playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, pi, playIntent, 0);

            if (autoPlayIntent != null)
            {
              // A bound cache service takes the request directly; otherwise the same download is
              // sent as an intent, with the autoplay flag and the PendingIntent attached.
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
              }
              else
              {
                Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.app.extra.FROM_URI", item.uri);
                intent.putExtra("com.example.app.extra.AUTOPLAY", true);
                intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }

              analyticsEvent();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Group 12 queues the same download without autoplay, again using the bound service when
      // there is one and an intent otherwise.
      case 12:
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadItem(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.app.extra.FROM_URI", item.uri);
              intent.putExtra("com.example.app.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Group 13 needs the bound service because it reads the item's status from the cache map.
      // Only queued or downloading items get a cancel request, which is sent to FileDownloader
      // with the current cache file name.
      case 13:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null)
          {
            // Cancel a queued or running download of this track.
            AudioCacheService service = audioCacheService;
            String uri = item.uri;

            if (service.cacheMap != null && uri != null && uri.length() > 0)
            {
              CacheItem.CacheItemStatus status = service.cacheMap.getStatus(uri);

              if (status == CacheItem.CacheItemStatus.QUEUED ||
                  status == CacheItem.CacheItemStatus.DOWNLOADING)
              {
                Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                    service.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", uri);
                // The cancel request carries the time it was issued.
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                service.startService(intent);
              }
            }
          }
        }
        break;
      // Groups 14 and 15 both play the chosen track.
      case 14:
      case 15:
        playTrack(trackIndex);
        analyticsEvent();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause the track if it is the current track of the active playlist.
        if (audioService != null && playlist != null)
        {
          // Acts only when the service holds this playlist and the long-pressed track is its
          // current track; pausing any other row does nothing.
          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        // Stop the track if it is the current track of the active playlist.
        if (audioService != null && playlist != null)
        {
          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Group 18 resets the resume position. For the current track of the active playlist the
      // player also seeks to 0; for any other track only the position stored in the cache is
      // reset, which requires the cache service.
      case 18:
        // Reset the saved playback position of the track.
        if (audioService != null && playlist != null)
        {
          boolean changed = false;

          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
            {
              String uri = playlist.getUri(trackIndex);
              audioCacheService.setPlaybackPosition(uri, 0);
            }

            changed = true;
          }
          else if (audioCacheService != null)
          {
            String uri = playlist.getUri(trackIndex);
            audioCacheService.setPlaybackPosition(uri, 0);
            changed = true;
          }

          // The list is redrawn so the rows show the new position.
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Group 19 deletes the track's cached copy, through the bound service if there is one and
      // through a delete intent otherwise.
      case 19:
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.example.app.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.app.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Builds the UI, restores saved dialog and menu state, and reads the auto-play extra. It then
   * chooses how to get the playlist: wait for a load that is already running, start a background
   * load for an expandable playlist, or build the playlist directly from resources. It ends by
   * loading ads, recording the display rotation and applying theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio573048_activity_title);

    // The transport bar is inflated from a stub, and the stub is hidden if inflation yields no
    // view. The buttons are then looked up by id, so a listener is set only on buttons that the
    // layout really contains.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id instead of replacing it with an id from the stub.
      stub.setInflatedId(android.view.View.NO_ID);

      View v = stub.inflate();

      if (v == null)
      {
        stub.setVisibility(android.view.View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;
    button = (ImageButton) findViewById(R.id.prev);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // Used without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // The size of the recycler view's contents shouldn't change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Finds this class in the activity class-name array, whose entries leave out the package.
    // Example: with package p and entries ["A", "B"], a class named p.B gets index 1; with no
    // match the index stays -1.
    if (activityIndex == -1)
    {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

      String className = this.getClass().getName();
      String prefix = getPackageName() + ".";

      int index = -1;

      for (int i = 0, n = classNames.length; i < n; i++)
      {
        if (className.equals(prefix + classNames[i]))
        {
          index = i;
          break;
        }
      }

      activityIndex = index;
    }

    // Records whether a track info fetch was in progress, which later rules out accepting a
    // day-old saved playlist.
    boolean hasTrack = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // Read under the same keys that onSaveInstanceState writes. A key renamed on only one side
      // would restore null or false without any error.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null)
      {
        hasTrack = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
      {
        // Shows the saved title in the transport bar without waiting for a broadcast.
        setTitleText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null)
    {
      // The index is -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsAutoPlay = false;

    // A load or expansion is already running in the manager service, so no new one is started.
    // Expandability is recomputed only on a fresh start, and the spinner is shown while expanding.
    if (Audio573048_PlaylistManager.isLoading(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this);
        needRefresh = playlistExpandable;
      }

      if (Audio573048_PlaylistManager.isExpanding(this))
      {
        showRefreshIndicator();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this);

      if (playlistExpandable)
      {
        needRefresh = true;

        // 0 is passed when the track info dialog or its fetch was active; otherwise the limit is
        // one day, 86,400,000 ms.
        long expiresInMillis = 0;

        if (!showingTrackInfo && !hasTrack)
        {
          // Accept a saved playlist that is up to a day old.
          expiresInMillis = 1000 * 60 * 60 * 24;
        }

        // Load the playlist in the background.
        startPlaylistLoad(expiresInMillis);
      }
      else
      {
        // For a playlist that is not expandable, the playlist is built here from four parallel
        // resource arrays (files, titles, descriptions, types), using the effective shuffle and
        // repeat modes, and is shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio573048/playlist_0";
        builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

        Resources r = getResources();

        builder.setTracks(r.getStringArray(R.array.Audio573048_track_files),
            r.getStringArray(R.array.Audio573048_track_titles),
            r.getStringArray(R.array.Audio573048_track_descriptions),
            r.getStringArray(R.array.Audio573048_track_types));

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // ownerClassName is one of the fields that syncServicePlaylist compares.
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }

    // Makes the hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAds(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the active colour from the toolbar theme;
    // onToolbarSwatchReady may call it again later with a real colour.
    applyThemeColors(-1);
  }

  /**
   * Asks the playlist manager to load the playlist from its JSON file, passing expiresInMillis as
   * the maximum age. The result comes back through PlaylistManagerReceiver as a loaded or
   * not-loaded broadcast.
   */
  private void startPlaylistLoad(long expiresInMillis)
  {
    Intent intent = new Intent(Audio573048_PlaylistManager.ACTION_LOAD, null,
        this, Audio573048_PlaylistManager.class);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_FILENAME, "Audio573048_playlist.json");
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, expiresInMillis);
    startService(intent);
  }

  /**
   * Managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress dialog shown
   * while details are fetched. onPrepareDialog fills in both each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Create any of the dialogs we might need.
    android.app.AlertDialog.Builder builder;
    Dialog dialog;

    switch (id)
    {
     case 2: // Track info dialog.
      LayoutInflater inflater = LayoutInflater.from(this);

      // The inflated view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
      // can reach its text views and scroll view.
      trackInfoView = inflater.inflate(
          R.layout.audio_track_info, null);

      builder = new android.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);

      builder.setView(trackInfoView);

      builder.setPositiveButton(android.R.string.ok, new
          DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
              // The dialog's button was tapped. Save the fact that we closed this dialog.
              showingTrackInfo = false;
            }
          });

      builder.setOnCancelListener(new
          DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              // The dialog was cancelled. Save the fact that we closed this dialog.
              showingTrackInfo = false;
            }
          });


      dialog = builder.create();
      break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Pressing back on the progress dialog cancels the fetch, forgets the item and removes the
        // dialog, so the next showDialog(3) builds a fresh one. When no task is running, nothing
        // is reset.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            // This is called when the user presses the "Back" button.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Builds the options menu from XML and then trims it: share is pinned to the toolbar or removed,
   * and refresh is kept only while needRefresh is set. refreshMenuItem is captured here because
   * the spinner helpers need it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Build the options menu.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInToolbar)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);


      // A spinner that was requested before the menu existed is shown now that the refresh item is
      // known.
      if (startProgressWhenReady)
      {
        showRefreshIndicator();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAds(this, adLayout);
  }

  /**
   * Cancels the fetch task and drops the service reference; unbinding has already happened in
   * onStop.
   */
  @Override
  public void onDestroy()
  {
    // Shut down any background task that was getting track information asynchronously.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle taps on options menu items.
    boolean processed = false;
    int id = item.getItemId();

    switch (id)
    {
      // Scrolls to the current track when its index is valid, and otherwise shows a toast saying
      // there is no current track.
      case R.id.goto_current_track:
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        processed = true;
        break;
      case R.id.repeat_mode_off:

        if (playlist != null)
        {
          // The repeat choices require a playlist; without one, the item goes on to the base
          // class.
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }

        break;
      case R.id.repeat_mode_single:

        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }

        break;
      case R.id.repeat_mode_all:

        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }

        break;
      case R.id.shuffle_mode_off:

        // Shuffle choices are applied even without a playlist, because setShuffleMode also updates
        // the service's playlist and the saved preference.
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:

        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.refresh:
        // The scroll position is saved first so that refreshPlaylistView can restore it once the
        // expanded playlist arrives.
        saveListPosition();
        expandPlaylist();
        analyticsEvent();
        getActivityTitleForAnalytics();
        processed = true;
        break;

      // The text comes first from the service's prepared track: its now-playing text, unless that
      // is the no_track text, plus its URI when that is a web address. Failing that it comes from
      // the playlist's current item, and failing both from the activity title.
      case R.id.share:
        String text = "";

        if (audioService != null && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();

          if (item2 != null && item2.hasWebUri())
          {
            if (text.length() > 0)
            {
              // Example: a now-playing text X and a web URI u give the listening_to string for X,
              // then a space, then u.
              text += " ";
            }

            text += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = buildTrackText(playlist.getCurrentItem());
        }

        if (text.length() == 0)
        {
          String activityTitle = ActivityTitles.getTitle(this, activityIndex);
          text = getString(R.string.listening_to, activityTitle);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(intent);
        processed = true;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent2 = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent2);
        }
        processed = true;
        break;
    }

    // Items not handled above go to the base class.
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the first fully visible row so the list reopens at the same place.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  /**
   * Runs before each showing of a managed dialog. For dialog 2 it fills each section from the
   * trackInfo fields and hides the heading, line and text of any empty section; for dialog 3 it
   * starts the background fetch that later calls showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Fill the dialog UI with text.
    if (id == 2)
    {
      // Nothing is filled unless the dialog is meant to be showing and its view has been inflated.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null)
        {
          String titleText;

          // An empty or missing title shows the track_has_no_title string instead of hiding the
          // title section.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText = trackInfoTitle;
          }
          else
          {
            titleText = getString(R.string.track_has_no_title);
          }

          textView.setText(titleText);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Artist, album, year, stream statistics and description all follow the same pattern: when
        // the value is non-empty the section is visible with its text, and otherwise its heading,
        // rule line and text are gone.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
              // Posted so that the scroll runs after the dialog has been laid out, when the
              // content has its full height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // The item is read once before the fetch starts.
      final AudioItem item = gettingTrackInfo;

      if (item != null)
      {
        // Live streams get server statistics instead of file tags. A URI equal to lastBadHtml, or
        // a null URI, skips the network fetch and shows the dialog with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            gettingTrackInfo = item;

            // StreamMetadataListener receives the result. trackInfoTask holds the task so that
            // cancelling the dialog or destroying the activity can stop it.
            MetadataFetchTask task = new MetadataFetchTask(new StreamMetadataListener(this, item));
            trackInfoTask = task;
            task.execute(new String[]{ item.uri });
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          gettingTrackInfo = item;

          TrackInfoCallback callback = new TrackTagsCallback(this, item);

          // Bundled asset tracks are read through an AssetFileDescriptor, and other tracks are
          // fetched by URI. Both tasks get the same callback and a runnable for the case where no
          // tags are found.
          if (item.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback, new NoTagsRunnable(this, item));
            trackInfoTask = task;

            try
            {
              String path = item.uri;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; with a null or empty
              // folder only "a.mp3" is opened.
              String basePath = playlist.folder;
              if (basePath == null || "".equals(basePath))
              {
                // No base path, use only the filename.
              }
              else
              {
                // Assemble the full path.
                path = basePath + "/" + path;
              }

              task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // Opening the asset failed, so the state is cleared and the error runnable is posted
              // to the handler instead of running inline during dialog preparation.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;

              if (handler != null)
              {
                handler.post(new TrackInfoErrorRunnable(this));
              }
            }
          }
          else
          {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback, new NoTagsRunnable(this, item));
            trackInfoTask = task;
            task.execute(new String[]{ item.uri });
          }
        }
      }
      else
      {
        // With no item to fetch, the dialog is removed and a toast is shown. Both are posted so
        // the dialog is not removed while it is still being prepared.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
              String errorMessage = getString(R.string.track_does_not_exist);
              showToast(errorMessage);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the radio items that match the effective shuffle and repeat modes each time the menu
   * opens, so the menu reflects changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Initialize the checked status of the shuffle mode and repeat mode options.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null)
      {
        Playlist.PlaylistOrder order = getEffectiveShuffleMode();
        item = subMenu.findItem(order == Playlist.PlaylistOrder.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getEffectiveRepeatMode();

        int id;

        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        switch (mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }

        item = subMenu.findItem(id);

        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Last step of the permission chain: the request code gives the sound type, and the track comes
   * from pendingTrackIndex. A denied or empty result does nothing. The pending pair is cleared in
   * every case, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Result of the WRITE_EXTERNAL_STORAGE request.
    switch (requestCode)
    {
      case RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission granted - set the sound.
          setAsSound(pendingTrackIndex, RINGTONE_TYPE);
        }
        break;

      case NOTIFICATION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission granted - set the sound.
          setAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
        }
        break;

      case ALARM_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission granted - set the sound.
          setAsSound(pendingTrackIndex, ALARM_TYPE);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Called when the activity is being recreated for a configuration change, so the flag marks that
   * teardown.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything that onCreate restores, under matching keys. The scroll offset of the track
   * info dialog is read from the live view first, so it survives a rotation.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Written only while a fetch is in progress; onCreate treats a saved item as an interrupted
    // fetch.
    if (gettingTrackInfo != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);

    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

    savedInstanceState.putString("TrackInfoYear", trackInfoYear);

    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type preference again, binds the playback service (unless it is already bound
   * or binding) and the cache service, registers the three local receivers, and refreshes the
   * transport bar from whatever service reference is current.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      // Bind to the service.
      Intent intent = new Intent("com.example.audioapp.audio.action.START", null,
          this, SoundboardService.class);
      // The bind intent carries the start action and player type 0.
      intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);

      // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later, so
      // the refreshPlaybackUi call below may still see an old or null audioService.
      bindService(intent, playbackConnection,
          android.content.Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      // bindService returns whether binding was started, so a failed bind leaves cacheBound false
      // and is tried again on the next onStart.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          android.content.Context.BIND_AUTO_CREATE);
    }

    // Listen for playback broadcasts.
    if (audioServiceReceiver == null)
    {
      // The filter lists the five service broadcasts that AudioServiceReceiver tells apart. An
      // intent sent without categories still matches a filter that declares the default category.
      IntentFilter filter = new IntentFilter(
          "com.example.audioapp.broadcast.STATE_CHANGED");
      filter.addAction("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.audioapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.audioapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.audioapp.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Audio573048.AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // And the ringtone receiver.
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.example.audioapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.audioapp.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new Audio573048.SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // And the playlist receiver.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          Audio573048_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      filter.addAction(Audio573048_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(Audio573048_PlaylistManager.BROADCAST_ERROR);

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new Audio573048.PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache check,
   * unbinds both services, unregisters the receivers and forgets cached views, so nothing updates
   * this activity while it is stopped.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Save the playlist state to disk.
    if (playlistExpandable && !Audio573048_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Forgetting these views makes setTitleText and refreshPlaybackUi look them up again after a
    // restart, and stops progressUpdater from touching the seek bar in the meantime.
    titleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  /**
   * A background of -1 means there is no swatch colour, and then only the text colour is applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      // Set it as the background color of the music_controls layout.
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Handles taps on the transport bar. Play, pause and stop are sent to the service as action
   * intents. Previous and next go to the service only when it holds this playlist; otherwise they
   * move this playlist's current index locally. Shuffle toggles, and repeat steps through its
   * three modes with a toast.
   */
  @Override
  public void onClick(View view)
  {
    // Handle taps on the on-screen button bar.
    if (view == null)
    {
      return;
    }

    Intent intent;

    switch (view.getId())
    {
      case R.id.play:
        if (audioService != null)
        {
          // Build an intent to play the current track.
          audioService.setPlaylist(playlist);
          // Only the start position is reset here; playTrack also clears the resume request.
          audioService.startPosition = 0;

          intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          // The current index of this playlist is played, or index 0 when there is no playlist.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
          startService(intent);

          analyticsEvent();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null)
        {
          intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // isCurrentPlaylistActive guarantees that audioService is not null before its action is
        // read.
        if (isCurrentPlaylistActive())
        {
          intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // Locally, only the highlighted current track moves; redrawing the list shows the
          // change.
          playlist.moveToPrevious();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isCurrentPlaylistActive())
        {
          intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        break;
      case R.id.indicator_shuffle:

        String message;

        // Example: SEQUENTIAL switches to SHUFFLE with the shuffle-on toast, and any other order
        // switches to SEQUENTIAL.
        if (getEffectiveShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
        {
          message = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, message);
        }
        else
        {
          message = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, message);
        }

        break;

      case R.id.indicator_repeat:

        // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each with
        // its own toast.
        Playlist.RepeatMode mode = getEffectiveRepeatMode();

        switch (mode)
        {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            setRepeatMode(mode, message);
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(mode, message);
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(mode, message);
            break;
        }

        break;
    }
  }
  // endregion

  // region OVERRIDDEN INNER CLASSES
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Reacts to playback broadcasts from the service, but only while the service holds this
   * activity's playlist, so playback of another playlist does not move this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isCurrentPlaylistActive())
      {
        return;
      }

      if ("com.example.audioapp.broadcast.STATE_CHANGED".equals(action))
      {
        // Get the state as an enum.
        String stateName = intent.getStringExtra("com.example.audioapp.extra.STATE");
        intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlayerState constant; valueOf throws for any other string
        // and for null.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

        switch (state)
        {
          // Preparing shows the new title and the pause button, stops blinking, and resets the
          // progress to 0:00.
          case Preparing:

            if (audioService != null)
            {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          // Stopped resets the progress and shows the play button; the title is cleared unless it
          // already shows no_track.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTitleText("");
            }

            break;
          // Playing reads the duration and position from the service again, which also restarts
          // progressUpdater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
        }

        // Redraw the list so the correct indicator state gets shown.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // Rows draw a playback indicator from the state, so the list is redrawn after every state
        // change.
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.example.audioapp.broadcast.POSITION_CHANGED".equals(action))
      {
        // Positions are shown only while the seek bar view is known; the extra defaults to 0.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.example.audioapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Get the message.
        String title = intent.getStringExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT");

        // An empty text shows no_track. A non-empty text that arrives after playback has stopped
        // clears the title, unless the title already shows no_track.
        if (title == null || title.length() == 0)
        {
          title = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlayerState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            // Clear the text once playback has stopped.
            title = "";
          }
        }

        setTitleText(title);
      }
      else if ("com.example.audioapp.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do.
      }
      else if ("com.example.audioapp.broadcast.ERROR".equals(action))
      {
        // Get the error message.
        String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");

        // An error message replaces the title text; a missing message is ignored.
        if (message != null)
        {
          setTitleText(message);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's broadcasts for load, expand, save and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (Audio573048_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
      {
        // A playlist has been loaded.
        boolean resetPosition;

        // Hand the playlist to the service if it has none or is already playing this one.
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSame(playlist)))
        {
          // Reached when there is no service or the service holds a different playlist. Otherwise
          // resetPosition is true, including when the service has no playlist at all.
          resetPosition = false;
        }
        else
        {
          resetPosition = true;
        }

        // The modes are read before the playlist is replaced, so the user's saved choices override
        // whatever the loaded file contains.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.PlaylistOrder order = getEffectiveShuffleMode();
        Playlist loaded = Audio573048_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          // syncServicePlaylist runs before the view refresh, so a matching current track is
          // copied into the new playlist first.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The playlist that was just loaded is written back through the manager.
          savePlaylist();

          if (resetPosition)
          {
            // Hands the playlist to the service again and resets its start position, even if
            // syncServicePlaylist has already done so.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // Restarts the blink when the service is paused on this playlist.
          if (audioService != null && isCurrentPlaylistActive() &&
              audioService.getState() == AudioService.PlayerState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if (Audio573048_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
      {
        // No playlist has been loaded, so expand a new one.
        expandPlaylist();
      }
      else if (Audio573048_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action))
      {
        // The playlist has been saved. Nothing to do.
      }
      else if (Audio573048_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
      {
        // A playlist has been expanded.
        boolean resetPosition;

        // Same reset rule as the loaded case. An expanded playlist is not saved here, because the
        // expand request asked the manager to save it.
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSame(playlist)))
        {
          resetPosition = false;
        }
        else
        {
          resetPosition = true;
        }

        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.PlaylistOrder order = getEffectiveShuffleMode();
        Playlist loaded = Audio573048_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (resetPosition)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner is hidden even when no playlist came back.
        hideRefreshIndicator();
      }
      else if (Audio573048_PlaylistManager.BROADCAST_ERROR.equals(action))
      {
        String statusString = intent.getStringExtra(Audio573048_PlaylistManager.EXTRA_STATUS);

        if (statusString != null)
        {
          // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is handled,
          // by hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.example.audioapp.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.example.audioapp.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Background pass over every track that checks the cache service's records against the files on
   * storage and against the player. Downloaded entries whose file has vanished lose their ready
   * flag, DOWNLOADED entries are confirmed or reset to NONE, queued downloads start if the network
   * allows, and the playing track is marked. doInBackground returns whether anything changed, and
   * onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends
      AsyncTask
  {
    /**
     * cacheConnection sets this before execute. The task reads the activity's playlist, its
     * services and cacheFileExists through it.
     */
    Audio573048 audio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist and the player are read once at the start, and the loop works on these
      // values.
      Playlist list = audio.playlist;
      AudioService player = audio.audioService;
      boolean changed = false;

      if (list != null && audio.audioCacheService != null)
      {
        boolean storageMounted;
        // Read-only storage counts as mounted here, because reading a cached file is enough.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
          storageMounted = true;
        }
        else
        {
          storageMounted = false;
        }

        // Decides whether queued downloads may start.
        boolean shouldDownload = NetworkUtils.isDownloadAllowed();

        if (player != null)
        {
          // With a player, the statuses also follow playback; without one (the else branch) only
          // storage consistency is checked.
          boolean playlistIsSet = list.isSame(player.getPlaylist());
          AudioItem playingItem;

          if (playlistIsSet)
          {
            playingItem = player.getCurrentItem();
          }
          else
          {
            // When the service plays another playlist, an empty item is used so that no track of
            // this list counts as playing.
            playingItem = AudioItem.empty();
          }

          int n = list.size();

          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem item = list.getItem(i);

            if (item == null)
            {
              continue;
            }

            String uri = item.uri;
            boolean isPlayingTrack;

            // Tracks are matched by normalised URI, ignoring case, and a null URI on either side
            // means not playing. Example: two URIs that differ only in letter case match.
            if (playingItem != null && item.uri != null && playingItem.uri != null)
            {
              String track = AudioItem.normalizeUri(item.uri);
              String playing = AudioItem.normalizeUri(playingItem.uri);
              isPlayingTrack = track.equalsIgnoreCase(playing);
            }
            else
            {
              isPlayingTrack = false;
            }

            // Check for caching issues only if there is something in the cache.
            if (audio.audioCacheService.isInCache(uri))
            {
              CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

              // If downloaded is set and storage is unavailable or the file is gone, the entry is
              // marked not ready. If downloaded is clear but the status is DOWNLOADED, the
              // presence of the file decides between marking the entry ready and resetting its
              // status to NONE.
              if (cacheItem.downloaded)
              {
                if (!(storageMounted && audio.cacheFileExists(cacheItem.fileName)))
                {
                  // The downloaded file is no longer available.
                  audio.audioCacheService.setItemReady(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
              {
                if (storageMounted && audio.cacheFileExists(cacheItem.fileName))
                {
                  audio.audioCacheService.setItemReady(uri, true);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                }

                changed = true;
              }

              // Start queued downloads when downloading is allowed.
              CacheItem.CacheItemStatus status = cacheItem.status;

              // Queued downloads start only when downloading is allowed and the item is a
              // downloadable non-stream. Otherwise, a track still marked PLAYING or STREAMING that
              // is not the player's current track of this playlist is set to STOPPED.
              if (shouldDownload && status == CacheItem.CacheItemStatus.QUEUED)
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  audio.audioCacheService.downloadItem(item.uri);
                }
              }
              else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                  status == CacheItem.CacheItemStatus.STREAMING) &&
                  (!playlistIsSet || !isPlayingTrack))
              {
                // A track that is no longer playing.
                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                changed = true;
              }
            }

            // Mark the current track with the service's playback state.
            if (playlistIsSet && isPlayingTrack)
            {
              // The current track is set to STREAMING or PLAYING while the player runs and to
              // PAUSED when it is paused; other player states leave it unchanged.
              if (player.isPlaying())
              {
                if (player.isStreaming())
                {
                  audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                }

                changed = true;
              }
              else if (player.isPaused())
              {
                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player, the same storage checks run, and continue skips entries that need no
          // change, so changed is set only when something was written.
          int n = list.size();

          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem item = list.getItem(i);

            if (item == null)
            {
              continue;
            }

            String uri = item.uri;

            if (audio.audioCacheService.isInCache(uri))
            {
              CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

              if (cacheItem.downloaded)
              {
                if (storageMounted && audio.cacheFileExists(cacheItem.fileName))
                {
                  continue;
                }

                audio.audioCacheService.setItemReady(uri, false);
              }
              else
              {
                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  continue;
                }

                if (storageMounted && audio.cacheFileExists(cacheItem.fileName))
                {
                  audio.audioCacheService.setItemReady(uri, true);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                }
              }

              changed = true;
            }
          }
        }
      }

      // The AsyncTask contract boxes the flag, and onPostExecute casts it back.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      Boolean changed = (Boolean) obj;

      // Only a change from a run that was not cancelled redraws the list.
      if (!isCancelled() && changed)
      {
        if (audio.recyclerView != null)
        {
          RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
  // endregion

  // region NON-OVERRIDDEN METHODS
  private String buildTrackText(AudioItem item)
  {
    // Builds the listening_to share text for an item. It returns "" when the item is null, or when
    // it has no title and no non-empty URI; callers then use the activity title instead.
    String title = "";

    if (item != null)
    {
      String tmpTitle = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;

      if (tmpTitle != null && tmpTitle.length() > 0)
      {
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        title = tmpTitle;

        // Details go in parentheses in the order album, artist, year, separated by commas.
        // Examples: album A and artist B give "T (A, B)"; artist B and year Y give "T (B, Y)";
        // with none of them the text is just "T".
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";

          if (hasAlbum)
          {
            title += album;

            if (hasArtist)
            {
              title += ", " + artist;
            }

            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasArtist)
          {
            title += artist;

            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }

          title += ")";
        }

        // A web URI is added after a space, so a titled web track reads "T (A) uri".
        if (item.hasWebUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }
      }
      else
      {
        // An untitled item uses its bare URI as the text, even when that is not a web address.
        String url = item.uri;

        if (url != null && url.length() > 0)
        {
          title = item.uri;
        }
      }
    }

    // Only non-empty text is wrapped in the listening_to string, so "" still tells the caller to
    // use a fallback.
    if (title.length() > 0)
    {
      title = getString(R.string.listening_to, title);
    }

    return title;
  }

  /**
   * Second step of the set-sound chain, after write-settings access is confirmed. It records the
   * request, then sets the sound at once if storage permission is already granted; otherwise it
   * asks for the permission, showing an explanation first when the platform advises one, and
   * onRequestPermissionsResult finishes the request.
   */
  private void checkStorageAndSetSound(int requestCode, final int trackIndex)
  {
    // Stored first so that the explanation dialog and the permission result can find the request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Check whether the app may write to external storage.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The platform advises an explanation when the user has denied the permission before. The
      // request is then made from the dialog's OK button, using the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user, then request the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Ask for the permission again. This will use the same request ID we
                // saved earlier.
                ActivityCompat.requestPermissions(Audio573048.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, listener, cancelListener);
        return;
      }
      else
      {
        // Request the permission directly - no explanation required.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else
    {
      // Permission is granted! Go ahead and set the sound.
      switch (requestCode)
      {
        case RINGTONE_REQUEST_CODE:
          setAsSound(trackIndex, RINGTONE_TYPE);
          break;
        case NOTIFICATION_REQUEST_CODE:
          setAsSound(trackIndex, NOTIFICATION_TYPE);
          break;
        case ALARM_REQUEST_CODE:
          setAsSound(trackIndex, ALARM_TYPE);
          break;
      }

      // The immediate path is finished, so nothing remains pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the first fully visible row (0 when there is none) and, when there is a playlist, its
   * player state name and current index, in the activity-private preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1)
      {
        index = 0;
      }

      // We save this even if there's no playlist - we might create one later
      // and expect it to resume where we left off.
      SharedPreferences prefs;

      prefs = getPreferences(android.content.Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt(SAVED_LIST_INDEX_KEY, index);

          if (playlist != null)
          {
            editor.putString(SAVED_PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Starts the blink controller only once; the running flag stops a second post from doubling the
   * tick rate.
   */
  private void startBlinking()
  {
    if (blinker != null)
    {
      BlinkController controller = blinker;

      if (!controller.running)
      {
        controller.handler.postDelayed(controller.runnable, controller.interval);
        controller.running = true;
      }
    }
  }

  /**
   * Replaces the refresh action with a progress bar. When the menu item is not available yet, it
   * records the request so that onCreateOptionsMenu can show the spinner later.
   */
  private void showRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the normal refresh icon and drops any postponed spinner request.
   */
  private void hideRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }

    startProgressWhenReady = false;
  }

  /**
   * Computes the active tint (the given text colour, or the contrast colour of the toolbar theme's
   * background when -1) and the inactive tint (a blend of that background with the active colour),
   * then tints the transport views. Shuffle and repeat start with the inactive tint, and their
   * update methods change it by mode.
   */
  private void applyThemeColors(int textColor)
  {
    // With -1 and no toolbar theme, activeColor keeps its previous value.
    if (textColor == -1)
    {
      // No color given: derive it from the toolbar theme.
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
        int background = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
        int contrast = ThemeUtils.getContrastColor(background);
        activeColor = contrast;
      }
    }
    else
    {
      activeColor = textColor;
    }

    // Without a toolbar theme, the inactive tint equals the active one.
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
    {
      int background = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
      inactiveColor = ThemeUtils.blendColors(background, activeColor);
    }

    ImageView imageView;

    imageView = (ImageView) this.findViewById(R.id.play);

    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.pause);

    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    textView = (TextView) this.findViewById(R.id.track_title);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) this.findViewById(R.id.time_current);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) this.findViewById(R.id.prev);

    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.next);

    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);

    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) this.findViewById(R.id.time_total);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Brings the transport bar in line with the service. If the service does not hold this playlist,
   * the bar shows an idle state. Otherwise it sets the seek range, title, times and play/pause
   * button from the service, restarts progressUpdater while playing, and installs a seek listener.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // Idle state: a disabled seek bar, the play button, 0:00 times, the no_track title and no
      // blinking. The rows are redrawn so that none of them shows as playing.
      if (audioService == null || !isCurrentPlaylistActive())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          // The seek bar's range is the duration, so progress values use the same unit as
          // getCurrentPosition.
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when nothing meaningful is shown yet, so an
          // error or status text set by a broadcast is kept.
          if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
          {
            setTitleText(audioService.getNowPlayingText());
          }

          int pos = audioService.getCurrentPosition();
          String text;

          if (pos != -1)
          {
            seekBar.setProgress(pos);
            text = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }

          setCurrentTimeText(text);

          int duration = audioService.getDuration();

          // A duration of -1 shows 0:00 as the total.
          if (duration != -1)
          {
            text = TimeFormatter.format(duration);
          }
          else
          {
            text = "0:00";
          }

          setTotalTimeText(text);

          // Each call posts another updater tick, which is how the progress display resumes after
          // the activity restarts.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is installed on every refresh. Only user drags seek the service, and only
        // when it holds this playlist; progress set by code is ignored because fromUser is false.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isCurrentPlaylistActive())
              {
                // Sync the service with this position.
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        };

        seekBar.setOnSeekBarChangeListener(listener);

        // A plain isPlaying is enough here, because updatePlayPauseButtons itself checks that this
        // playlist is active.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Binds the adapter to the current playlist, creating the adapter on first use, restores the
   * saved scroll position, and runs a pending auto-play if the service is bound.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
    }
    else
    {
      TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      // Have we been called in order to start auto-playback.
      if (autoPlayTrack >= 0)
      {
        // The requested track is played only when the service is stopped, or paused on another
        // playlist, so a track already playing from this list is not interrupted. The request is
        // consumed either way.
        boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
        boolean isStopped = audioService.isStopped();
        boolean pausedElsewhere = audioService.isPaused() && !playingPlaylist;

        if (isStopped || pausedElsewhere)
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (needsAutoPlay)
      {
        boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
        boolean isStopped = audioService.isStopped();
        boolean pausedElsewhere = audioService.isPaused() && !playingPlaylist;

        if (isStopped || pausedElsewhere)
        {
          playTrack(0);
        }
      }
      else
      {
        // With no auto-play request, needsAutoPlay is left as it is.
        return;
      }

      needsAutoPlay = false;
    }
  }

  /**
   * Marks trackIndex as current in the playlist. When the adapter has an item at that index and
   * the service is bound, it hands the playlist to the service and sends a play intent for that
   * index; without a service only the index changes.
   */
  private void playTrack(final int trackIndex)
  {
    if (playlist != null)
    {
      // Update the current playlist's track index, even if we're not playing it.
      playlist.setCurrentIndex(trackIndex);
    }

    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null)
    {
      item = adapter.getItem(trackIndex);
    }

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeRequested(false);

      // Build an intent to play the chosen track.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing titleView makes the next setTitleText look the view up again.
      titleView = null;

      // If the connection has dropped, the play intent is also used to bind again; otherwise the
      // bar is refreshed at once.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playbackConnection,
            android.content.Context.BIND_AUTO_CREATE);
      }
      else
      {
        // Refresh the UI to select the track that was just chosen.
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Called from the fetch callbacks, possibly off the main thread, so all dialog and field updates
   * are posted to handler. Stream metadata fills the title and the statistics section; other
   * sources leave the statistics empty. Artist, album and year are cleared, and the description is
   * taken from the item.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    // Cleared at once so that cancelling the progress dialog no longer cancels a finished task.
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          StringBuilder sb;

          String lineSeparator = System.getProperty("line.separator");

          // TrackMetadata.empty() is compared by identity, so the empty instance means there is no
          // stream data.
          if (metadata != null && metadata != TrackMetadata.empty())
          {
            // Example: item title R and stream title S give R, a blank line, then S.
            if (metadata.getStreamTitle().length() > 0)
            {
              trackInfoTitle = item.title + lineSeparator + lineSeparator +
                  metadata.getStreamTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            sb = new StringBuilder();

            // A non-zero status reads as online. The following lines show current and unique
            // listeners, the peak, the maximum and the bitrate, one per line.
            sb.append(getString(metadata.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline));

            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners));

            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_peak_listeners,
                metadata.peakListeners));

            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_max_listeners,
                metadata.maxListeners));

            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_bitrate,
                metadata.bitrate));

            trackInfoShoutcast = sb.toString();
          }
          else
          {
            trackInfoShoutcast = "";
            trackInfoTitle = item.title;
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; null counts as not new.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Looks for a cache entry's file in the cache service's directory. No service, or a null or
   * empty name, counts as missing.
   */
  private boolean cacheFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(), fileName).exists();
  }

  /**
   * Publishes the playlist as the manager's static current playlist before starting the save
   * service; the intent itself carries only the file name.
   */
  private void savePlaylist()
  {
    // Save the playlist in the background.
    Intent intent = new Intent(Audio573048_PlaylistManager.ACTION_SAVE, null,
        this, Audio573048_PlaylistManager.class);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_FILENAME, "Audio573048_playlist.json");


    Audio573048_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gives a newly loaded playlist to the service. With no service playlist, loaded is handed over
   * directly. Otherwise, if the service's playlist differs field by field from the activity's, it
   * must still be isSame to loaded or nothing is handed over, and the service's current track is
   * carried into loaded. The player state is copied before the handover.
   */
  private void syncServicePlaylist(Playlist loaded)
  {
    // Hand a freshly loaded playlist to the service, keeping its current track where possible.
    if (audioService != null && loaded != null)
    {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null)
      {
        Playlist.prepare();
        boolean same = true;

        // The same object, or one whose identity fields, items and shuffle slots all compare
        // equal, needs no index recovery.
        if (playlist != serviceList)
        {
          if (playlist instanceof Playlist)
          {
            Playlist other = playlist;

            if (!ObjectUtils.equal(serviceList.ownerClassName, other.ownerClassName)
                || !ObjectUtils.equal(serviceList.id, other.id)
                || !ObjectUtils.equal(serviceList.loadMode, other.loadMode)
                || !ObjectUtils.equal(serviceList.folder, other.folder)
                || !ObjectUtils.equal(serviceList.order, other.order)
                || !ObjectUtils.equal(serviceList.sourceType, other.sourceType)
                || !ObjectUtils.equal(serviceList.repeatMode, other.repeatMode)
                || !ObjectUtils.equal(serviceList.savedIndex, other.savedIndex)
                || !ObjectUtils.equal(serviceList.items, other.items)
                || !ObjectUtils.equal(serviceList.shuffleSlots, other.shuffleSlots))
            {
              same = false;
            }
          }
          else
          {
            same = false;
          }
        }

        if (!same)
        {
          if (!serviceList.isSame(loaded))
          {
            return;
          }

          // The service's current index is kept if its item matches the service's current item.
          // Otherwise the current item is searched for in loaded, first with equals and then by
          // URI ignoring case. Example: a current item whose URI matches entry 4 only when case is
          // ignored gives index 4.
          int index = serviceList.getCurrentIndex();

          if (index == -1 || !AudioItem.matches(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            index = -1;
            AudioItem current = audioService.getCurrentItem();

            if (current != null)
            {
              if (loaded.items != null)
              {
                for (int i = 0, n = loaded.items.size(); i < n; i++)
                {
                  if (current.equals(loaded.items.get(i)))
                  {
                    index = i;
                    break;
                  }
                }
              }

              if (index == -1)
              {
                String uri = current.uri;

                if (loaded.items != null && uri != null)
                {
                  for (int i = 0, n = loaded.items.size(); i < n; i++)
                  {
                    if (uri.equalsIgnoreCase(loaded.items.get(i).uri))
                    {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }

          // An index of -1, or one out of range, leaves loaded's current index unchanged.
          if (loaded.isValidIndex(index))
          {
            loaded.setCurrentIndex(index);
          }
        }

        // Copies the live player state into the playlist, where saveListPosition stores it.
        loaded.playerState = audioService.getState();
      }

      audioService.setPlaylist(loaded);
      audioService.startPosition = 0;
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getEffectiveShuffleMode());
    updateRepeatIndicator(getEffectiveRepeatMode());
  }

  /**
   * Last step of the set-sound chain. It checks, in order, that external storage is mounted, that
   * there is a playlist, that the index is valid and has an item, that the item is not a live
   * stream, and, for ringtones, that the device has telephony. Each failure shows a toast; success
   * starts SetRingtoneService with the item, the playlist folder and the sound type.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    // Set a ringtone/notification/alarm in the background.

    if (!isExternalStorageMounted())
    {
      // Only a read-write mount passes isExternalStorageMounted.
      String message = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem item = null;

      if (playlist.isValidIndex(trackIndex))
      {
        item = playlist.getItem(trackIndex);
      }

      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          String message = getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else
        {
          // Telephony check
          if (!hasTelephony() && soundType == RINGTONE_TYPE)
          {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies a shuffle order to both the activity's playlist and the service's playlist, saves it,
   * and optionally shows a toast. When shuffling, the service's list copies the slot order of the
   * activity's list if the sizes match, so both use the same sequence; otherwise it shuffles on
   * its own.
   */
  private void setShuffleMode(Playlist.PlaylistOrder order, String message)
  {
    if (playlist != null)
    {
      playlist.order = order;

      if (order == Playlist.PlaylistOrder.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    boolean restoredSlots = false;

    if (currentPlaylist != null)
    {
      currentPlaylist.order = order;

      if (order == Playlist.PlaylistOrder.SHUFFLE)
      {
        Playlist masterPlaylist = this.playlist;

        // Reuse the master playlist's shuffle slots when the track counts match.
        if (masterPlaylist != null && masterPlaylist != null &&
            masterPlaylist.shuffleSlots != null &&
            (currentPlaylist.items == null || currentPlaylist.items.size() == 0 ||
                masterPlaylist.shuffleSlots.size() == currentPlaylist.items.size()))
        {
          // Example: 12 slots and 12 service items are copied; 12 slots and 10 items are not, and
          // the service's list shuffles itself. A missing or empty service item list accepts any
          // slot count.
          currentPlaylist.shuffleSlots = new ArrayList<>(masterPlaylist.shuffleSlots);
          restoredSlots = true;
        }

        // Otherwise shuffle the service's playlist on its own.
        if (!restoredSlots)
        {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(order);

    // Saved under PLAYLIST_MODE, so getEffectiveShuffleMode uses it on the next start.
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
   * saves the mode as REPEAT_MODE, and shows the message if there is one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Looks the view up lazily, and does nothing if the layout has no current time view.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Records the text in statusText even when no title view exists, so the state checks still see
   * it.
   */
  private void setTitleText(String text)
  {
    statusText = text;

    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * First step of the set-sound chain when write-settings access is missing. It stores the pending
   * request and, on OK, opens the system page for this app with request code 50, which
   * onActivityResult handles. Cancel, back or dismissal clears the pending request.
   */
  private void showWriteSettingsRationale(int requestCode, int lastIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = lastIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI selects this app's entry on the settings page.
            intent.setData(Uri.parse("package:" + Audio573048.this.getPackageName()));
            Audio573048.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * A general OK/Cancel dialog. Both buttons go to listener, which tells them apart by the which
   * argument; back or a touch outside goes to cancelListener.
   */
  private void showConfirmDialog(String askMessage,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    builder.setMessage(askMessage)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener);

    // Set up an action for the "cancel" event.
    builder.setOnCancelListener(cancelListener);

    // Display the dialog.
    Dialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Before API 23 there is no runtime check, so the method returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Order of sources: the saved preference, then the playlist, then the service, then OFF.
   * loadSavedRepeatMode defaults to OFF whenever preferences exist, so the fallbacks apply only
   * when getPrefs returns null.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order as for repeat: the saved preference, then the playlist, then the service, then
   * SEQUENTIAL; the saved value defaults to SEQUENTIAL whenever preferences exist.
   */
  private Playlist.PlaylistOrder getEffectiveShuffleMode()
  {
    Playlist.PlaylistOrder order = loadSavedShuffleMode();

    if (order == null)
    {
      if (playlist != null)
      {
        order = playlist.order;
      }
      else if (audioService != null)
      {
        order = audioService.getShuffleMode();
      }
      else
      {
        order = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Preferences file holding the shuffle and repeat modes, separate from the activity-private file
   * used for the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.example.audioapp.AudioActivity", android.content.Context.MODE_PRIVATE);
  }

  /**
   * Maps RINGTONE_TYPE, NOTIFICATION_TYPE and ALARM_TYPE to display names for error toasts; any
   * other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String s;

    switch (soundType)
    {
      case RINGTONE_TYPE:
        s = getString(R.string.ringtone);
        break;
      case NOTIFICATION_TYPE:
        s = getString(R.string.notification_sound);
        break;
      case ALARM_TYPE:
        s = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return s;
  }

  /**
   * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns false.
   */
  private boolean hasTelephony()
  {
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);

    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
    {
      return true;
    }

    return false;
  }

  /**
   * Shows pause when the given state is playing and this playlist is active, and shows play
   * otherwise; the other button is hidden.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {

    if (isPlaying && isCurrentPlaylistActive())
    {
      isPlaying = true;
    }
    else
    {
      isPlaying = false;
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Chooses the icon and tint for a repeat mode. ALL_TRACKS and OFF use the plain repeat icon and
   * ONE_TRACK the repeat-one icon; OFF is tinted with the inactive colour and the other modes with
   * the active colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null)
    {
      int color;

      switch (repeatMode)
      {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          // The active-colour filter applied after the switch replaces this colorPrimary filter.
          color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          imageView.setColorFilter(color);
          color = activeColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        default:
          // This should never happen.
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder)
  {
    ImageButton button;
    int color;

    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      switch (playlistOrder)
      {
        // SHUFFLE keeps the current icon and only changes the tint to the active colour.
        case SHUFFLE:
          color = activeColor;
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        default:
          // This should never happen.
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Does nothing until currentTimeView has been found, because until then there is no text to make
   * visible again.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      if (blinker != null)
      {
        blinker.stop();
      }

      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void restoreListPosition()
  {
    SharedPreferences prefs;

    prefs = getPreferences(android.content.Context.MODE_PRIVATE);

    if (prefs != null)
    {
      // Defaults to row 0 when nothing was saved.
      int index = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored string that is not a PlaylistOrder
   * constant makes valueOf throw.
   */
  private Playlist.PlaylistOrder loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.PlaylistOrder order = null;

    if (prefs != null)
    {
      order = Playlist.PlaylistOrder.valueOf(prefs.getString(
          "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }

    return order;
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF; a stored string that is not a RepeatMode constant makes
   * valueOf throw.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;

    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }

    return mode;
  }

  /**
   * Reports Stopped whenever the service does not hold this playlist, whatever the service is
   * doing.
   */
  AudioService.PlayerState getPlayerState()
  {
    return isCurrentPlaylistActive() ? audioService.getState() : AudioService.PlayerState.Stopped;
  }

  /**
   * The common guard: a bound service that holds a playlist isSame to this one. A true result also
   * means audioService is not null.
   */
  private boolean isCurrentPlaylistActive()
  {
    return audioService != null && this.playlist != null &&
        this.playlist.isSame(audioService.getPlaylist());
  }

  /**
   * Accepts only a read-write mount, whereas CacheSyncTask also accepts a read-only one.
   */
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. A base
   * playlist with id, load mode, modes and owner but no tracks is published first. The intent
   * names the four arrays and the JSON file and asks for a save afterwards; the result comes back
   * as BROADCAST_PLAYLIST_EXPANDED, which hides the spinner.
   */
  private void expandPlaylist()
  {
    // Expand the playlist in the background.
    Intent intent = new Intent(
        Audio573048_PlaylistManager.ACTION_EXPAND, null,
        getApplicationContext(), Audio573048_PlaylistManager.class);

    // Build a base playlist.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    // Uses the same id string as the playlist built from resources in onCreate.
    builder.id = "Audio573048/playlist_0";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.order = getEffectiveShuffleMode();
    builder.repeatMode = getEffectiveRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio573048_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(Audio573048_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio573048_track_files);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio573048_track_titles);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio573048_track_descriptions);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio573048_track_types);
    intent.putExtra(Audio573048_PlaylistManager.EXTRA_FILENAME, "Audio573048_playlist.json");

    intent.putExtra(Audio573048_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);

    // Show progress on the refresh action while expanding.
    showRefreshIndicator();
  }
  // endregion


}
