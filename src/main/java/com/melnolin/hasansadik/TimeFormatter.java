/*
 * Formats milliseconds as minutes:seconds, e.g. 125500 gives "2:05"; minutes never roll into
 * hours.
 */
package com.melnolin.hasansadik;

import java.util.Locale;

final class TimeFormatter
{
  static String format(int millis)
  {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
