package com.melnolin.hasansadik;

import android.content.Context;

final class ActivityTitles
{
  // The title of the activity at the given index of R.array.activity_000_classes.
  static String getTitle(Context context, int index)
  {
    String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
    // The string's name is the class entry plus "_activity_title"; for example, entry "Foo" looks
    // up R.string.Foo_activity_title.
    int resId = context.getResources().getIdentifier(className + "_activity_title", "string",
        context.getPackageName());
    return context.getString(resId);
  }
}
