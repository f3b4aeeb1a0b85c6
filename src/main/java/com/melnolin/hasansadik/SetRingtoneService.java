/*
 * Copies a bundled asset sound into the public ringtone, notification or alarm folder, registers
 * it in the MediaStore and makes it the default sound of that type. As an IntentService it handles
 * one intent at a time on a worker thread. The intent carries the audio item, an optional asset
 * folder and the ringtone type. When it finishes, a local broadcast reports either success or an
 * error.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER");
			// Without a type extra the sound becomes the phone ringtone.
			int type = intent.getIntExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String action = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
			try {
				String path = item.uri;
				// The folder prefixes the asset path while the destination keeps only the file
				// name. Example: folder "sounds" and uri "a.mp3" read the asset "sounds/a.mp3" and
				// write a.mp3.
				if (folder != null && !"".equals(folder)) {
					path = folder + "/" + path;
				}
				File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), new File(path).getName());
				copyAsset(path, file);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// The MIME type is guessed from the file extension and may be null when the
				// extension is unknown.
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
				// Exactly one of the three flags is true for the three known types; any other type
				// value leaves all three false.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			} catch (IOException e) {
				action = "com.example.audioapp.SetRingtoneService.ERROR";
			}
			// Sent on success and after an IOException alike, so listeners always hear back in
			// those cases.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
		}
	}

	/**
	 * Any type other than notification or alarm maps to the ringtones folder.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private void copyAsset(String path, File file) throws IOException {
		// Creates the public folder if it does not exist yet; any existing file of the same name
		// is overwritten.
		file.getParentFile().mkdirs();
		InputStream in = getAssets().open(path);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
