/*
 * Deletes the first given path off the main thread and passes File.delete's result to the callback
 * on the main thread; any further paths are ignored.
 */
package com.melnolin.hasansadik;

import android.os.AsyncTask;

import java.io.File;

class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
