/*
 * Resolves theme attributes to resource ids and colors, recycling each TypedArray after reading
 * its single entry, and offers helpers that pick a contrasting color and average two colors.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

final class ThemeUtils
{
  static int getAttrResourceId(Context context, int attr)
  {
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    // Returns 0 when the attribute does not resolve to a resource.
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  static int getAttrColor(Context context, int attr)
  {
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  static int getThemeBackgroundColor(Context context, int themeResId)
  {
    // Reads colorBackground from the given theme resource rather than from the context's own
    // theme; returns 0 when it is unset.
    TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  static int getContrastColor(int color)
  {
    // Weighted brightness using weights of 299, 587 and 114 per thousand. Example: white gives
    // 255, so the result is BLACK; pure red gives 299*255/1000 = 76, so the result is WHITE.
    int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    return luminance >= 128 ? Color.BLACK : Color.WHITE;
  }

  static int blendColors(int color1, int color2)
  {
    // Averages each channel with integer division, which rounds down. Example: alpha 255 and alpha
    // 0 give 127.
    return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
        (Color.red(color1) + Color.red(color2)) / 2,
        (Color.green(color1) + Color.green(color2)) / 2,
        (Color.blue(color1) + Color.blue(color2)) / 2);
  }
}
