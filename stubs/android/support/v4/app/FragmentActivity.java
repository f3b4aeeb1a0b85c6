// Stand-in for the support library's FragmentActivity: only the custom non-configuration
// instance hook, which it feeds from Activity's onRetainNonConfigurationInstance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
  @Override
  public final Object onRetainNonConfigurationInstance()
  {
    return onRetainCustomNonConfigurationInstance();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    return null;
  }
}
