/*
 * Every method that reads or writes items is synchronized, so service threads can share one map.
 * Writers go through item, which adds a blank CacheItem for an unknown key, so any setter can add
 * an entry and trigger eviction.
 */
package com.melnolin.hasansadik;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache's items keyed by source URI; the oldest item and its file go when it holds more than maxItems.
class AudioCacheMap
{
	interface DeleteCallback
	{
		void onDeleted(String filename, String path, boolean deleted);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	StatusCallback statusCallback;
	DeleteCallback deleteCallback;
	final Map<String, CacheItem> items;
	
	AudioCacheMap(final int maxItems, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Insertion order, not access order, decides eviction: with maxItems 2, a third
				// key removes the first one put. Only a downloaded entry also loses its file, and
				// deleteCallback gets the key, path and File.delete's result. EMPTY's maxItems of
				// 0 drops each entry as soon as it is put.
				if (size() <= maxItems) return false;
				if (eldest.getValue().downloaded)
				{
					String path = getDirectory() + "/" + eldest.getValue().fileName;
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteCallback != null)
						AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}
	
	final String getDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.melnolin.hasansadik/cache";
	}
	
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	final synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}
	
	final synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}
	
	final synchronized String getName(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}
	
	final synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		// Empty string when the key is absent or has no file name, so callers test length rather
		// than null.
		return item != null && item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
	}
	
	final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An absent key yields a fresh blank item; changes to it are not stored.
		return item != null ? item : CacheItem.empty();
	}
	
	final synchronized CacheItem.CacheItemStatus getStatus(String key)
	{
		return getItem(key).status;
	}
	
	final synchronized void setCached(String key, boolean cached)
	{
		item(key).downloaded = cached;
	}
	
	final void setStatus(String key, CacheItem.CacheItemStatus status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// The callback runs after the lock is released.
		if (statusCallback != null)
			statusCallback.onStatusChanged(key, status);
	}
	
	final synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}
	
	final void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status)
	{
		setSize(key, size);
		setStatus(key, status);
	}
	
	final String generateFilename(String key)
	{
		String name = key.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}
	
	final synchronized void setFilename(String key, String filename)
	{
		item(key).fileName = filename;
	}
	
	final synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			// Entries of other overwrite same keys here, and each put may evict this map's oldest
			// entry.
			items.putAll(other.items);
		}
	}
}
