// Stand-in for the support library's LocalBroadcastManager: broadcasts within the app only,
// delivered asynchronously on the main looper to the receivers whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocalBroadcastManager {

	private static final Map<Context, LocalBroadcastManager> instances = new WeakHashMap<Context, LocalBroadcastManager>();

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<Registration>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean unregistered;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
		mainHandler = new Handler(appContext.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		synchronized (instances) {
			LocalBroadcastManager manager = instances.get(appContext);
			if (manager == null) {
				manager = new LocalBroadcastManager(appContext);
				instances.put(appContext, manager);
			}
			return manager;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration registration = registrations.get(i);
				if (registration.receiver == receiver) {
					registration.unregistered = true;
					registrations.remove(i);
				}
			}
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Registration> matches = new ArrayList<Registration>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0)
					matches.add(registration);
			}
		}
		if (matches.isEmpty())
			return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration registration : matches) {
					if (!registration.unregistered)
						registration.receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
