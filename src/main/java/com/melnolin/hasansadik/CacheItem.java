/*
 * Per-key download record; a new one has no file name, is not downloaded, has status NONE and size
 * 0.
 */
package com.melnolin.hasansadik;

class CacheItem
{
	enum CacheItemStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}
	
	boolean downloaded;
	String fileName = "";
	CacheItemStatus status = CacheItemStatus.NONE;
	int size;
	
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
