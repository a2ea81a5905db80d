/*
 * Deletes one file with an AsyncTask and passes the result to the callback on the main thread.
 */
package com.garnolia.terbaruoff;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onResult(boolean deleted);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete returns false when nothing was deleted, for
		// example when there was no file.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Called on the main thread once doInBackground returns.
		callback.onResult(deleted);
	}
}
