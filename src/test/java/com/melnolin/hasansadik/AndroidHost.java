package com.melnolin.hasansadik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of Android's host for the start example and the tests, and no more:
 * launch() gives the media player shadows the shipped sounds (their durations, read from the
 * WAV headers), creates the bound services and registers their binders (Robolectric matches a
 * bind by its whole intent, action included, so the playback service's binder is also the one
 * for any other bind intent), then launches
 * Audio573048 through its lifecycle and settles. settle() delivers every started intent to the
 * real service class (one running instance per class), runs AsyncTasks in place and idles the
 * loopers, until nothing is left to do. service(Class) is the running instance of a service.
 */
final class AndroidHost
{
  private static final Map<Class<?>, Service> running = new HashMap<>();
  private static final Set<Class<?>> bound = new HashSet<>();
  private static Application runningIn;
  private static int startId;

  private AndroidHost()
  {
  }

  static ActivityController<Audio573048> launch()
  {
    // Runs AsyncTasks on the calling thread, so their results are in place before settle() looks
    // for more work.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Application app = RuntimeEnvironment.getApplication();
    String[] files = app.getResources().getStringArray(R.array.Audio573048_track_files);

    for (String file : files)
    {
      try (AssetFileDescriptor afd = app.getAssets().openFd(file))
      {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
            new ShadowMediaPlayer.MediaInfo(durationMillis(afd), 0));
      }
      catch (IOException e)
      {
        throw new IllegalStateException(file, e);
      }
    }

    // Both services are created and their binders registered before setup(), so the activity's
    // binds during launch find them.
    service(SoundboardService.class);
    service(AudioCacheService.class);
    ActivityController<Audio573048> controller =
        Robolectric.buildActivity(Audio573048.class).setup();
    settle();
    return controller;
  }

  @SuppressWarnings("unchecked")
  static synchronized <T extends Service> T service(Class<T> serviceClass)
  {
    Application app = RuntimeEnvironment.getApplication();

    // The maps are static but each test gets a new Application. A different app means a new test,
    // so instances from the old one are dropped.
    if (runningIn != app)
    {
      running.clear();
      bound.clear();
      runningIn = app;
    }

    Service service = running.get(serviceClass);

    if (service == null)
    {
      Intent intent = new Intent(app, serviceClass);
      service = Robolectric.buildService(serviceClass, intent).create().get();
      running.put(serviceClass, service);
      IBinder binder = service.onBind(intent);

      if (binder != null)
      {
        bound.add(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);

        if (serviceClass == SoundboardService.class)
        {
          shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        }
      }
    }

    return (T) service;
  }

  static void settle()
  {
    Application app = RuntimeEnvironment.getApplication();
    // Set again for tests that call settle() without launch().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    // Stops after 100 rounds even if work remains, so a task that keeps rescheduling itself cannot
    // hang the test.
    for (int round = 0; round < 100; round++)
    {
      boolean busy = false;
      Intent intent;

      while ((intent = shadowOf(app).getNextStartedService()) != null)
      {
        busy = true;
        deliver(intent);
      }

      for (Looper looper : ShadowLooper.getAllLoopers())
      {
        // Only live loopers with pending work count as busy.
        if (looper.getThread().isAlive() && !shadowOf(looper).isIdle())
        {
          busy = true;
          shadowOf(looper).idle();
        }
      }

      if (!busy)
      {
        return;
      }
    }
  }

  private static void deliver(Intent intent)
  {
    // An intent with no component names no class to deliver to, so it is skipped.
    if (intent.getComponent() == null)
    {
      return;
    }

    try
    {
      Class<? extends Service> serviceClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Service service = service(serviceClass);

      // Robolectric records binds with the starts: a bind to the plain component is no start.
      if (!intent.filterEquals(new Intent(service, serviceClass))
          || !bound.contains(serviceClass))
      {
        // startId keeps rising across services and tests, because it is static and never reset.
        service.onStartCommand(intent, 0, ++startId);
      }
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(intent.toString(), e);
    }
  }

  private static int durationMillis(AssetFileDescriptor afd) throws IOException
  {
    try (InputStream in = afd.createInputStream())
    {
      // A canonical WAV header is 44 bytes, and bytes 28 to 31 hold the byte rate, little-endian.
      // A shorter file makes readFully throw EOFException.
      byte[] header = new byte[44];
      new DataInputStream(in).readFully(header);
      int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8
          | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
      // The data length is a long, so it does not overflow before the cast. For example, 44,144
      // bytes at 88,200 bytes/s gives (44,100 × 1000) / 88,200 = 500 ms. A zero byte rate throws
      // ArithmeticException.
      return (int) ((afd.getLength() - 44) * 1000 / byteRate);
    }
  }
}
