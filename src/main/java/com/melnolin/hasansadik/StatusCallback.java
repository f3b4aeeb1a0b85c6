/*
 * Callback told when a cached file's status changes, with its file name.
 */
package com.melnolin.hasansadik;

interface StatusCallback
{
	void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
}
