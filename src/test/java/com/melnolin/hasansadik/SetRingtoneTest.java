/*
 * Tests the context menu choices that make a track the ringtone, the notification sound or the
 * alarm, and the paths where the choice is refused. setUp prepares mounted storage, the storage
 * permission and the write-settings app-op, and only then launches the activity. Each test then
 * builds the first row's context menu with entry, sends an item to the activity with pick, and
 * answers the dialogs that appear. Results are read back through RingtoneManager defaults, the
 * content resolver's recorded inserts, local broadcasts and toasts. Tests change permissions,
 * app-ops and playlist items partway through, so the order of their steps matters.
 */
package com.melnolin.hasansadik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
  /**
   * These are the two local broadcast actions the service reports with, SET on success and ERROR
   * on failure; reports() listens for exactly these.
   */
  private static final String SET = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
  private static final String ERROR = "com.example.audioapp.SetRingtoneService.ERROR";
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  private Application app;
  private Audio573048 activity;

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    // The app targets API 28 (legacy storage: the MediaStore takes DATA); Robolectric's
    // FakeMediaProvider plays a scoped-storage caller, so inserts go to the plain shadow.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    // The copy needs mounted external storage; the refusal test switches this to REMOVED to get
    // the no-storage toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With the permission granted a pick goes straight to the copy; the permission test denies it
    // to reach the request path.
    shadowOf(app).grantPermissions(STORAGE);
    allowWriteSettings(true);
    // The launch comes last, after storage, permission and app-op are in place.
    activity = AndroidHost.launch().get();
  }

  private void allowWriteSettings(boolean allowed)
  {
    // The write-settings app-op is set to ALLOWED or ERRORED for this uid and package, so tests
    // can flip it between a pick and the result that resumes it.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  // The entry of the given group (1 ringtone, 2 notification, 3 alarm) in the first row's context menu.
  private MenuItem entry(int group)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // The recycler's first child is the first row's item, and its own first child is the view
    // whose context menu is built.
    ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    rows.getChildAt(0).createContextMenu(menu);

    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        return menu.getItem(i);
      }
    }

    // Null means the menu has no item of that group; for example the ringtone entry is left out
    // once the phone type is NONE.
    return null;
  }

  private void pick(MenuItem item)
  {
    // The item goes straight to onContextItemSelected, then posted work and the service run before
    // the caller checks results.
    activity.onContextItemSelected(item);
    AndroidHost.settle();
  }

  private void answerDialog(int button)
  {
    // This takes whichever dialog was shown last and casts it, so it must be called right after
    // the step that opens an AlertDialog.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(button).performClick();
    AndroidHost.settle();
  }

  // Records the service's reports.
  private List<String> reports()
  {
    // Only broadcasts sent after registration are recorded, so callers get this list before the
    // pick they want to observe.
    final List<String> reports = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SET);
    filter.addAction(ERROR);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        reports.add(intent.getAction());
      }
    }, filter);
    return reports;
  }

  private String defaultSound(int type)
  {
    // A type with no default yields null here rather than the text of a Uri.
    Object uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    return uri == null ? null : uri.toString();
  }

  @Test
  public void eachChoiceMakesTheSoundTheDefaultOfItsType() throws Exception
  {
    // The three arrays line up by index: 0 ringtone, 1 notification, 2 alarm; the menu group for
    // index i is i + 1.
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM };
    long size;
    // The asset's length is read once so each copy can be checked byte count for byte count.
    try (AssetFileDescriptor afd = app.getAssets().openFd("hello.wav"))
    {
      size = afd.getLength();
    }
    List<String> reports = reports();
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();

    for (int i = 0; i < 3; i++)
    {
      pick(entry(i + 1));
      // Each type gets its copy in its own public folder, for example index 2 writes
      // Alarms/hello.wav.
      File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "hello.wav");
      assertEquals(size, copy.length());
      // Each pick adds exactly one MediaStore insert, so after the pick for index i there are i +
      // 1.
      assertEquals(i + 1, inserts.size());
      ContentValues values = inserts.get(i).getContentValues();
      assertEquals(copy.getAbsolutePath(), values.get(MediaStore.MediaColumns.DATA));
      assertEquals("Hello", values.get(MediaStore.MediaColumns.TITLE));

      for (int j = 0; j < 3; j++)
      {
        // Only the chosen type's flag is true; for i = 1 that is IS_NOTIFICATION, while
        // IS_RINGTONE and IS_ALARM are false.
        assertEquals(i == j, values.getAsBoolean(flags[j]));
        // Defaults accumulate across the loop: after i = 1 the ringtone and notification defaults
        // are set and the alarm default is still null.
        assertEquals(j <= i, defaultSound(types[j]) != null);
      }

      // The new default is a row under the insert's URI, that URI followed by a slash and the
      // row's id.
      assertTrue(defaultSound(types[i]).startsWith(inserts.get(i).getUri() + "/"));
      assertEquals(SET, reports.get(i));
    }
  }

  @Test
  public void withoutWriteSettingsOkOpensTheSettingsScreenAndCancelDropsTheRequest()
  {
    allowWriteSettings(false);
    pick(entry(2));
    // Without write-settings access a dialog comes first, and its OK sends the user to the
    // system's write-settings screen for this package.
    answerDialog(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
    assertEquals("package:" + app.getPackageName(), opened.intent.getDataString());
    // Nothing is set while the user is away on the settings screen.
    assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

    allowWriteSettings(true);
    // The result from the settings screen completes the pending request once access is granted,
    // even with result code 0.
    shadowOf(activity).receiveResult(opened.intent, 0, null);
    AndroidHost.settle();
    assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);

    allowWriteSettings(false);
    pick(entry(3));
    // Cancel opens no settings screen and forgets the pick, so the later result at 344 sets no
    // alarm default even with access granted.
    answerDialog(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    allowWriteSettings(true);
    activity.onActivityResult(50, 0, null);
    AndroidHost.settle();
    assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void withoutStoragePermissionTheRequestIsMadeAndAGrantCompletesIt()
  {
    shadowOf(app).denyPermissions(STORAGE);
    pick(entry(3));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The permission request code is the menu group, here 3 for the alarm; the later result is
    // matched on that code.
    assertEquals(3, request.requestCode);
    assertArrayEquals(new String[]{ STORAGE }, request.requestedPermissions);
    assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

    shadowOf(app).grantPermissions(STORAGE);
    // A granted result for code 3 completes the pending alarm choice.
    activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
    AndroidHost.settle();
    assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);

    // After a refusal the rationale comes first; its OK asks again, and a second refusal sets nothing.
    shadowOf(app).denyPermissions(STORAGE);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(entry(1));
    answerDialog(DialogInterface.BUTTON_POSITIVE);
    request = shadowOf(activity).getLastRequestedPermission();
    // The ringtone choice asks again with code 1, its group number.
    assertEquals(1, request.requestCode);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
    AndroidHost.settle();
    assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void refusedChoicesShowTheirToastsAndAFailedCopyReportsAnError()
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    pick(entry(2));
    // The toast names the refused type by formatting its sound name into the message.
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
        activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The first playlist item is changed through the static current playlist, so the next pick
    // sees it as a live stream.
    Audio573048_PlaylistManager.getCurrentPlaylist().getItem(0).type = AudioItem.Type.STREAM;
    pick(entry(3));
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());

    Audio573048_PlaylistManager.getCurrentPlaylist().getItem(0).type = AudioItem.Type.AUDIO;
    // The ringtone item is taken before the phone type changes; after PHONE_TYPE_NONE the menu has
    // no ringtone entry, yet picking the kept item still gives the Wi-Fi toast.
    MenuItem ringtone = entry(1);
    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(entry(1));
    pick(ringtone);
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // None of the three refusals inserted anything into the MediaStore.
    assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

    List<String> reports = reports();
    Audio573048_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
    // With a file name that does not exist the copy fails, and the service sends only ERROR and
    // sets no default.
    pick(entry(2));
    assertEquals(Arrays.asList(ERROR), reports);
    assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    // The item's uri is put back, since the playlist is shared through a static accessor.
    Audio573048_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "hello.wav";
  }
}
