/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras plus the URL. A cancel intent is handled on the main thread in onStartCommand before it
 * is queued. It sets the service's cancelled flag and the current ProgressReporter's flag, and the
 * reporter returns that flag to FileFetcher on each progress call. The fields sourceUrl,
 * timestamp, cancelled and listener are volatile because both threads touch them. onCreate must
 * have set broadcastManager before any broadcast.
 */
package com.mivorio.dev230101.app311123;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * URL of the download in progress, matched against incoming cancel requests.
	 */
	private volatile String sourceUrl;

	private volatile long timestamp;

	/**
	 * Written from the main thread by a cancel or onDestroy, and read on the worker after the
	 * fetch returns.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		// Stopping the service also stops a running fetch through the reporter's flag.
		if (listener != null) listener.cancelled = true;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev230101.app311123.FileDownloader.action.CANCEL")) {
				final String url = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				final long ts = intent.getLongExtra("com.mivorio.dev230101.app311123.extra.TIMESTAMP", 0L);

				// A cancel request older than the running download does not apply to it
				boolean timestampValid = true;
				// Example: a cancel stamped 100 against a download stamped 200 is ignored. A zero
				// on either side skips this check.
				if ((ts != 0L) && (timestamp != 0L) && (ts < timestamp)) timestampValid = false;

				// A cancel with no URL stops whatever is running. An empty URL stops nothing. Any
				// other URL must equal the current sourceUrl.
				if ((url == null) || ((url.length() > 0) && url.equals(sourceUrl) && timestampValid)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;

					broadcastCancelled(sourceUrl, intent);

					stopSelf();
				}
			}
		}

		// The super call still queues the intent, including a cancel, which is why onHandleIntent
		// returns early for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand; its queued copy is not a download.
		if ("com.mivorio.dev230101.app311123.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		sourceUrl = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev230101.app311123.extra.TIMESTAMP", 0L);
		final String toPath = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app311123.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.OVERWRITE", true);

		if ((sourceUrl == null) || (toPath == null)) {
			broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Returns null once an error has been broadcast. The IllegalArgumentException for an
		// unguessable filename is not caught here.
		final File f = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked only after the fetch returns, so a stopped download reports CANCELLED and never
		// DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(sourceUrl, intent);
			return;
		}

		if (f != null) broadcastDownloaded(sourceUrl, f.getAbsolutePath(), intent);
	}

	private File downloadFile(final String fromUrl, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
		if ((fromUrl == null) || (toPath == null)) return null;

		File f = new File(toPath);

		// A directory target gets a file name guessed from the URL, e.g. a URL ending in
		// /a/report.pdf saves to toPath/report.pdf.
		if (f.isDirectory()) {
			String fname = URLUtil.guessFileName(fromUrl, null, null);

			if (fname == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			f = new File(f, fname);
		}

		// An existing file is returned without fetching, so the caller still broadcasts DOWNLOADED
		// for it.
		if (!overwrite && f.exists()) return f;

		final WifiManager m = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = m.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		if (wifiLock != null) {
			// Not reference counted, so the single release in finally frees the lock.
			wifiLock.setReferenceCounted(false);
			// If acquiring fails, the download goes ahead without the lock.
			try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
		}

		try {
			final String path = f.getAbsolutePath();
			final Intent i = new Intent();

			i.setAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) i.putExtras(intent.getExtras());

			i.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", fromUrl);
			i.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);

			broadcastManager.sendBroadcast(i);

			// The listener is published before fetching so a cancel arriving mid-transfer can
			// reach it. Progress broadcasts use a copy of the request intent.
			listener = new ProgressReporter(fromUrl, new Intent(intent));
			FileFetcher.fetch(fromUrl, f, acceptHeader, unacceptableMimeTypes, listener);

			// Also returned when the fetch stopped early on cancel; onHandleIntent tells the cases
			// apart by the cancelled flag.
			return f;
		}

		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUrl, e.getMessage(), intent);
		}
		finally {
			// Runs on success, on IOException and on any other exception, so the lock is not left
			// held.
			if ((wifiLock != null) && wifiLock.isHeld()) wifiLock.release();
		}

		return null;
	}

	private void broadcastCancelled(final String url, final Intent extrasIntent) {
		final Intent i = new Intent();

		i.setAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) i.putExtras(extrasIntent.getExtras());

		i.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", url);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloaded(final String url, final String path, final Intent extrasIntent) {
		final Intent i = new Intent();

		i.setAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) i.putExtras(extrasIntent.getExtras());

		i.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String url, final String message, final Intent extrasIntent) {
		final Intent i = new Intent();

		i.setAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) i.putExtras(extrasIntent.getExtras());

		i.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(i);
	}

	// Set on the worker thread and read by a cancel on the main thread.
	volatile ProgressReporter listener;

	/**
	 * Callback passed to FileFetcher: it records the total size, sizes the read buffer from it and
	 * turns each progress report into a broadcast.
	 */
	final class ProgressReporter implements FileFetcher.FetchCallback {
		ProgressReporter(final String url, final Intent i) {
			this.url = url;
			this.intent = i;
		}

		private String url;

		private Intent intent;

		private long totalBytes;

		volatile boolean cancelled;

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Returns true when the download should stop
		@Override
		public final boolean onProgress(final long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
				final Intent i = new Intent();

				i.setAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.PROGRESS");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) i.putExtras(intent.getExtras());

				i.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", url);
				i.putExtra("com.mivorio.dev230101.app311123.extra.PROGRESS_BYTES", progressBytes);
				i.putExtra("com.mivorio.dev230101.app311123.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(i);
			}

			return cancelled;
		}

		// 5% of the total size, but at least 2 MB
		@Override
		public final int getBufferSize() {
			// Example: a 100 MB total gives 5 MB. A 10 MB total gives 512 KB, so the 2 MB floor
			// applies. An unset total of 0 also yields 2 MB.
			double d = totalBytes;
			d *= 0.05;

			return Math.max((int)d, 2048 * 1024);
		}
	}
}
