package com.mivorio.dev230101.app311123;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean r = (paths != null && paths.length > 0);
		if (paths != null) {
			for (String path : paths) {
				if (path == null || path.length() == 0) {
					r = false;
					continue;
				}
				File f = new File(path);
				// A file that is already gone counts as deleted.
				if (!f.delete() && f.exists()) {
					r = false;
				}
			}
		}
		return r;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onComplete(result != null && result);
		}
	}
}
