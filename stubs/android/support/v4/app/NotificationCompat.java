// Stand-in for the support library's NotificationCompat: its Builder, on the framework's
// Notification.Builder (with the notification channel from API 26).
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26)
				builder = new Notification.Builder(context, channelId);
			else
				builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setCategory(String category) {
			if (Build.VERSION.SDK_INT >= 21)
				builder.setCategory(category);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			builder.setTicker(tickerText);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setShowWhen(boolean show) {
			if (Build.VERSION.SDK_INT >= 17)
				builder.setShowWhen(show);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
