/*
 * Each request gets a local broadcast in reply: LOADED once the map is registered with
 * AudioCacheService, FILE_NOT_FOUND when the private file is absent, ERROR for any other read
 * failure. The request's MERGE_AND_DELETE flag is passed back unchanged for the receiver to act
 * on.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's file FILENAME into an AudioCacheMap and registers it under that name.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			// A record count comes first, then per record the key, file name, downloaded flag,
			// status name and size, in the order AudioCacheSaver.save writes them; a count of 0 or
			// less yields an empty map.
			for (int n = in.readInt(); n > 0; n--)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
				item.size = in.readInt();
				cache.items.put(key, item);
			}
			return cache;
		}
		finally
		{
			in.close();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		String action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
		try
		{
			AudioCacheService.registerCache(filename, load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this catch has to stay before
			// the general one.
			action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.app.extra.FILENAME", filename);
		result.putExtra("com.example.app.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
