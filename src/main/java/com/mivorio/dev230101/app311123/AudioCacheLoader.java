/*
 * Loads one cache map on the IntentService's worker thread, one intent at a time. It reads the
 * named file through readMap, hands the map to AudioCacheService and reports the outcome as a
 * local broadcast whose action is BROADCAST plus the result word. readMap is static so that
 * AudioCacheUpdater can read a file the same way.
 */
package com.mivorio.dev230101.app311123;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file named by FILENAME into a new AudioCacheMap and registers it
 * with AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev230101.app311123.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app311123.extra.MERGE_AND_DELETE";
	/**
	 * The result is appended, e.g. BROADCAST + "LOADED".
	 */
	private static final String BROADCAST = "com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.";

	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The flag is only echoed back in the answer; this service does not act on it.
		boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		if (filename == null || filename.length() == 0) {
			broadcast("ERROR", filename, merge);
			return;
		}
		try {
			AudioCacheMap map = readMap(this, filename);
			// The flag is checked only after the read, so a map read while the service is going
			// away is dropped rather than registered.
			if (cancelled) {
				broadcast("CANCELLED", filename, merge);
				return;
			}
			AudioCacheService.registerCacheMap(filename, map);
			broadcast("LOADED", filename, merge);
		} catch (FileNotFoundException e) {
			broadcast("FILE_NOT_FOUND", filename, merge);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", filename, merge);
		}
	}

	/**
	 * Reads the app-private file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap readMap(Context context, String filename) throws IOException {
		// openFileInput throws FileNotFoundException when the file does not exist. The buffer
		// serves the many small reads of AudioCacheMap.read.
		InputStream in = new BufferedInputStream(context.openFileInput(filename));
		try {
			return AudioCacheMap.read(in);
		} finally {
			// Closing in finally also frees the file when a corrupt file makes read throw.
			in.close();
		}
	}

	private void broadcast(String result, String filename, boolean merge) {
		Intent i = new Intent(BROADCAST + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MERGE_AND_DELETE, merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
