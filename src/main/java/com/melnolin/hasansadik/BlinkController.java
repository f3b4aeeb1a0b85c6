/*
 * Repeats blink every 500 ms on the handler of the thread that built it while running is true;
 * stop clears the flag and removes the pending run.
 */
package com.melnolin.hasansadik;

import android.os.Handler;

final class BlinkController
{
  final Handler handler = new Handler();
  final long interval = 500L;
  final Runnable runnable;
  boolean running;

  BlinkController(final Runnable blink)
  {
    runnable = new Runnable()
    {
      @Override
      public final void run()
      {
        if (running)
        {
          blink.run();
          handler.postDelayed(this, interval);
        }
      }
    };
  }

  void stop()
  {
    running = false;
    handler.removeCallbacks(runnable);
  }
}
