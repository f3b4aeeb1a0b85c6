// Stand-in for the ad service wrapper: ads are not part of this build, so no ad is loaded
// and the ad band stays hidden.
package com.melnolin.hasansadik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper
{
  public static void refresh()
  {
  }

  public static void loadAds(Activity activity, LinearLayout adLayout)
  {
    adLayout.setVisibility(View.GONE);
  }
}
