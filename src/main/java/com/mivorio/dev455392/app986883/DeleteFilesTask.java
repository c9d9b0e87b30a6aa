package com.mivorio.dev455392.app986883;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all went.
 */
class DeleteFilesTask extends AsyncTask<String, Void, Boolean>
{
	interface Callback
	{
		void onFinished(boolean success);
	}

	private final Callback callback;

	DeleteFilesTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onFinished(success);
	}
}
