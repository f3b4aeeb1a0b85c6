/*
 * Downloads run one at a time on the worker thread, but onStartCommand records a CANCEL on the
 * main thread, so it reaches a download in progress instead of queueing behind it. A download
 * broadcasts DOWNLOADING, PROGRESS per chunk, and DOWNLOADED, CANCELLED or ERROR, each echoing the
 * request's path, cache file and autoplay extras.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH; CANCEL stops the downloads of FROM_URI requested up to its TIMESTAMP.
public class FileDownloader extends IntentService
{
	/**
	 * Latest cancel time per source URI, written on the main thread and read on the worker, hence
	 * the concurrent map; entries are overwritten, never removed.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager localBroadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL without TIMESTAMP uses now, cancelling every download of that URI requested
		// earlier; it still enters the queue, where onHandleIntent drops it.
		if (intent != null && "com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra("com.example.app.extra.FROM_URI"),
					intent.getLongExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis()));
		return super.onStartCommand(intent, flags, startId);
	}
	
	private boolean isCancelled(String fromuri, long timestamp)
	{
		// Example: a download with TIMESTAMP 1000 is cancelled by a cancel at 1500, while one
		// requested at 2000 proceeds. A request without TIMESTAMP counts as 0, so any recorded
		// cancel for its URI stops it.
		Long cancelTime = cancelTimes.get(fromuri);
		return cancelTime != null && cancelTime >= timestamp;
	}
	
	private Intent createBroadcast(String action, Intent source)
	{
		Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", source.getStringExtra("com.example.app.extra.FROM_URI"));
		intent.putExtra("com.example.app.extra.TO_PATH", source.getStringExtra("com.example.app.extra.TO_PATH"));
		intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", source.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.example.app.extra.AUTOPLAY", source.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
		PendingIntent autoplay = source.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
		if (autoplay != null)
			intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplay);
		return intent;
	}
	
	private void broadcastError(Intent source, String message)
	{
		Intent intent = createBroadcast("ERROR", source);
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		
		String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
		long timestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
		
		localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromuri).openConnection();
			String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			
			// Any code but 200 ends with an ERROR message such as 404 Not Found.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(intent, code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Parameters are cut and the type lower-cased, so text/html; charset=UTF-8 is checked
			// as text/html and the list needs lower-case entries. No Content-Type or no list skips
			// the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			
			// getContentLength gives -1 for an unknown length, and TOTAL_BYTES is then -1.
			long total = connection.getContentLength();
			long progress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					// Checked after each read and before writing, so the chunk in hand is dropped
					// and a cancel is noticed only when the next chunk arrives.
					cancelled = isCancelled(fromuri, timestamp);
					if (cancelled)
						break;
					out.write(buffer, 0, n);
					progress += n;
					Intent progressIntent = createBroadcast("PROGRESS", intent);
					progressIntent.putExtra("com.example.app.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.example.app.extra.TOTAL_BYTES", total);
					localBroadcastManager.sendBroadcast(progressIntent);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if (cancelled)
			{
				file.delete();
				localBroadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
				return;
			}
			localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			// This also runs when the failure came before the output stream was opened, so a file
			// already at TO_PATH is deleted too.
			file.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
