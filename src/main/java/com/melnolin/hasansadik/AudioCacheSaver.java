/*
 * Runs as a foreground service while writing, then broadcasts SAVED, CANCELLED when
 * AudioCacheService holds no map under that name, or ERROR when writing fails, each with FILENAME.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

// Writes the AudioCacheMap registered under FILENAME to the app's file of that name.
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = 2;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	// The notification that AudioCacheSaver and AudioCacheUpdater run in the foreground with.
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}
	
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException
	{
		// MODE_PRIVATE replaces the file's previous contents instead of appending.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
		try
		{
			// Holding the map's lock keeps the synchronized setters from adding or evicting
			// entries mid-loop, which could throw ConcurrentModificationException or leave the
			// count out of step with the records.
			synchronized (cache)
			{
				// AudioCacheLoader.load reads these values back by position, so any change in
				// order or fields must be made there too.
				out.writeInt(cache.items.size());
				for (Map.Entry<String, CacheItem> entry : cache.items.entrySet())
				{
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.fileName);
					out.writeBoolean(item.downloaded);
					out.writeUTF(item.status.name());
					out.writeInt(item.size);
				}
			}
		}
		finally
		{
			out.close();
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Promoted to the foreground in onCreate, before any intent is handled, under notification
		// id 2.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
		if (cache == null)
			action = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
		else
		{
			try
			{
				save(this, filename, cache);
			}
			catch (IOException e)
			{
				action = "com.example.app.AudioCacheSaver.broadcast.ERROR";
			}
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.app.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
