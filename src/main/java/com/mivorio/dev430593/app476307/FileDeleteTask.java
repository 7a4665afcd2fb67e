/*
 * Runs the deletions on AsyncTask's background thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev430593.app476307;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// A path that does not exist counts as deleted, so an empty list or files already gone
		// report true. Only a failed delete of an existing file reports false.
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
