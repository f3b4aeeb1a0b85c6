// Stand-in for the support library's ContextCompat: the permission check and the
// foreground-service start, on the framework calls of the running API level.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// A null permission is not rejected, unlike the library, which throws.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
