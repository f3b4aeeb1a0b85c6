// Stand-in for the support library's ActivityCompat: runtime permission requests, on the
// framework's calls from API 23, and answered at once from the granted permissions below it.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat
{
  public interface OnRequestPermissionsResultCallback
  {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
  {
    return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
  }

  public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode)
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      // Unlike the support library, the stub skips FragmentActivity's request-code check (lower 16
      // bits only).
      activity.requestPermissions(permissions, requestCode);
    }
    else if (activity instanceof OnRequestPermissionsResultCallback)
    {
      final int[] grantResults = new int[permissions.length];

      for (int i = 0; i < permissions.length; i++)
      {
        grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
      }

      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
      });
    }
  }
}
