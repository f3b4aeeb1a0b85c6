/*
 * Handles only SET_DOWNLOADED: it uses the map registered under the file name, else loads it from
 * disk, else starts an empty one, marks the key downloaded under the path's file name and saves
 * the whole map. The reply copies every extra of the request and reports SAVED, CANCELLED or
 * ERROR.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the service's current one.
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 3;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions get no reply broadcast.
		if (!"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		
		String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.app.extra.KEY");
		String path = intent.getStringExtra("com.example.app.extra.PATH");
		String action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
		
		// A cache file merged into another one is not written again.
		if (AudioCacheService.isMarkedNotFound(this, filename))
			action = "com.example.app.AudioCacheUpdater.broadcast.CANCELLED";
		else
		{
			try
			{
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null)
				{
					try
					{
						cache = AudioCacheLoader.load(this, filename);
					}
					catch (FileNotFoundException e)
					{
						// A missing file starts an empty map, so the first finished download
						// creates the file.
						cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				// Only the file name is stored; AudioCacheMap.getPath rebuilds the full path from
				// its own directory, so a PATH elsewhere would not be found from the map.
				cache.setFilename(key, new File(path).getName());
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
				AudioCacheSaver.save(this, filename, cache);
			}
			catch (IOException e)
			{
				action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
			}
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
