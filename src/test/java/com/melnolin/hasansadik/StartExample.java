/*
 * Prints a text view of the launched screen and saves a rendered image of it. printRows walks the
 * recycler depth-first; text and shown turn views into labels that tolerate missing or non-text
 * views.
 */
package com.melnolin.hasansadik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the soundboard screen under Robolectric (the host these machines have
 * for Android code), prints what it shows and writes a screenshot to target/screen.png.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample
{
  @Test
  public void start() throws IOException
  {
    Audio573048 activity = AndroidHost.launch().get();
    System.out.println("Screen: " + activity.getTitle());
    printRows(activity.findViewById(R.id.recycler));
    System.out.println("Control bar: " + text(activity.findViewById(R.id.track_title))
        + " | " + text(activity.findViewById(R.id.time_current))
        + " / " + text(activity.findViewById(R.id.time_total))
        + " | play " + shown(activity.findViewById(R.id.play))
        + ", pause " + shown(activity.findViewById(R.id.pause)));

    View root = activity.getWindow().getDecorView();
    // The decor view's size comes from the w360dp-h640dp qualifiers; createBitmap throws on a zero
    // width or height, so this relies on the window having been laid out by the launch.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));

    // The relative path resolves against the working directory, and it fails with
    // FileNotFoundException if target does not exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    System.out.println("Screenshot: target/screen.png");
  }

  private static void printRows(View view)
  {
    if (view instanceof TextView)
    {
      System.out.println("  row: " + ((TextView) view).getText());
    }
    else if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;

      for (int i = 0; i < group.getChildCount(); i++)
      {
        printRows(group.getChildAt(i));
      }
    }
  }

  private static String text(View view)
  {
    // A missing or non-text view prints as "-", and String.valueOf turns null text into "null"
    // rather than throwing.
    return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "-";
  }

  private static String shown(View view)
  {
    // A null view is reported as hidden.
    return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
  }
}
