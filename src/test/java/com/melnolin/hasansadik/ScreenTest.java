/*
 * Robolectric tests for the soundboard screen and two of its custom views. Each screen test
 * launches the activity through AndroidHost, then reads the view tree: the rows under the
 * recycler, the control bar and the menus. The view tests build AspectRatioImageView and
 * SlidingPanel directly from attribute sets, then check how they measure, animate and save state.
 * The private helpers rows, collect and text turn every TextView under a view into plain strings
 * for the assertions.
 */
package com.melnolin.hasansadik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
  @Test
  public void launchedScreenListsTheSoundsAndShowsNoTrack()
  {
    Audio573048 activity = AndroidHost.launch().get();

    // Every TextView found under the recycler counts as a row, in depth-first order, so a second
    // text view inside a row item would break this equality with the title array.
    assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio573048_track_titles)),
        rows(activity));
    assertEquals(activity.getString(R.string.Audio573048_activity_title), activity.getTitle().toString());
    // With nothing selected yet, the track title shows the no_track string.
    assertEquals(activity.getString(R.string.no_track), text(activity.findViewById(R.id.track_title)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // Not-visible covers both INVISIBLE and GONE, so this holds whichever one the layout uses for
    // the idle pause button.
    assertNotEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
  }

  @Test
  public void rowClickPlaysItsTrackAndLongPressMenuIsForThatTrack()
  {
    Audio573048 activity = AndroidHost.launch().get();
    List<TextView> rows = new ArrayList<>();
    collect(activity.findViewById(R.id.recycler), rows);

    // Filling a ContextMenuBuilder through createContextMenu runs the row's own context-menu setup
    // without a long press.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    rows.get(2).createContextMenu(menu);
    assertEquals(rows.get(2).getText(), menu.getHeaderTitle());
    // The first item's id equals the row position, so for the third row (index 2) the id is 2.
    assertEquals(2, menu.getItem(0).getItemId());

    rows.get(1).performClick();
    // The click's effect is posted, so pending work is run before the title is read.
    AndroidHost.settle();
    assertEquals(rows.get(1).getText().toString(), text(activity.findViewById(R.id.track_title)));
  }

  @Test
  public void aspectRatioImageViewDrivenByWidthTakesItsDrawablesShape()
  {
    Context context = RuntimeEnvironment.getApplication();
    AspectRatioImageView view = new AspectRatioImageView(context,
        Robolectric.buildAttributeSet().addAttribute(R.attr.drivenBy, "width").build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(40);
    drawable.setIntrinsicHeight(20);
    view.setImageDrawable(drawable);

    // Width is fixed at 300 and height is left open, so a width-driven view derives height from
    // the drawable: 300 * 20 / 40 = 150.
    view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewWhoseParentIdIsNoAncestorStillMeasuresInAWindow()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView view = new AspectRatioImageView(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.drivenBy, "width")
            .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(40);
    drawable.setIntrinsicHeight(20);
    view.setImageDrawable(drawable);

    activity.setContentView(view);
    // Idling the main looper runs the layout pass that gives the view its measured size.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(activity.getWindow().getDecorView().getWidth(), view.getMeasuredWidth());
    // Half the width is also the drawable's 40 by 20 shape, so this check cannot tell the
    // drawable's shape from widthRatio as the source of the height.
    assertEquals(view.getMeasuredWidth() / 2, view.getMeasuredHeight());
  }

  @Test
  public void slidingPanelFadesForItsDurationWhenHiddenAndKeepsItsVisibility()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SlidingPanel panel = new SlidingPanel(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "150").build());
    // The framework saves a view's state only when it has an id, so without this the later save
    // would store nothing.
    panel.setId(1);
    activity.setContentView(panel);

    panel.setVisibility(View.GONE);
    // Hiding starts a fade and leaves the panel VISIBLE until it ends; the fade's duration comes
    // from the duration attribute, 150 ms.
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals(150, panel.getAnimation().getDuration());
    // Idling 200 ms runs past the 150 ms fade, so the deferred GONE is applied.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(View.GONE, panel.getVisibility());

    SparseArray<Parcelable> state = new SparseArray<>();
    panel.saveHierarchyState(state);
    // The new panel is built with no attributes and given the same id, so the GONE it ends with
    // can only come from the saved state.
    SlidingPanel restored = new SlidingPanel(activity, null);
    restored.setId(1);
    restored.restoreHierarchyState(state);
    assertEquals(View.GONE, restored.getVisibility());
  }

  /**
   * Gathers the visible text of each row under the recycler in view-tree order, ready to compare
   * with the title array.
   */
  private static List<String> rows(Audio573048 activity)
  {
    List<TextView> views = new ArrayList<>();
    collect(activity.findViewById(R.id.recycler), views);
    List<String> titles = new ArrayList<>();

    for (TextView view : views)
    {
      titles.add(view.getText().toString());
    }

    return titles;
  }

  /**
   * Walks the tree depth-first; a TextView is taken whole, and a null view matches neither branch
   * and adds nothing.
   */
  private static void collect(View view, List<TextView> found)
  {
    if (view instanceof TextView)
    {
      found.add((TextView) view);
    }
    else if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        collect(((ViewGroup) view).getChildAt(i), found);
      }
    }
  }

  /**
   * Throws ClassCastException if the id found a view that is not a TextView.
   */
  private static String text(View view)
  {
    return ((TextView) view).getText().toString();
  }
}
