/*
 * Runnable that removes dialog 3 on the owning Audio573048 and shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.melnolin.hasansadik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio573048 owner;

		TrackInfoErrorRunnable(Audio573048 activity) {
			owner = activity;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
