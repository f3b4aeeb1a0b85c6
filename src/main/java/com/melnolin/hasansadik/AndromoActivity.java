/*
 * Base activity that calls the subclass's setContentView right after super.onCreate, and in
 * onPostCreate reads the theme's colorPrimary and passes it, with a contrasting text colour from
 * ThemeUtils, to onToolbarSwatchReady. Subclasses supply the remaining hooks for analytics names,
 * parent navigation and toolbar flags.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

public abstract class AndromoActivity extends FragmentActivity
{
  static class ThemeHelper
  {
    boolean hasTheme(Context context, String name)
    {
      int theme = context.getApplicationInfo().theme;

      // True only when the application declares a theme (id not 0) and its entry name contains
      // name, both lower-cased with US rules so the device locale cannot change the match;
      // Theme_App_Dark matches dark.
      return theme != 0 && context.getResources().getResourceEntryName(theme)
          .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);

    // The toolbar is the action bar, coloured by the theme's primary colour.
    int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
    // This runs after onCreate, so the content view the subclass set there already exists when it
    // receives the colours.
    onToolbarSwatchReady(background, ThemeUtils.getContrastColor(background));
  }

  protected abstract void setContentView();

  protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  public void onDelayedAdLoad()
  {
  }

  protected final void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /**
   * The inflater and flag are not used; the result is the framework default for menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
  {
    // The subclass has already inflated its menu with the inflater.
    return super.onCreateOptionsMenu(menu);
  }
}
