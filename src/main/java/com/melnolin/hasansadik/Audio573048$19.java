package com.melnolin.hasansadik;

import android.widget.Toast;

final class Audio573048$19 implements Runnable {
		final Audio573048 owner;

		Audio573048$19(Audio573048 audio573048) {
			owner = audio573048;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
