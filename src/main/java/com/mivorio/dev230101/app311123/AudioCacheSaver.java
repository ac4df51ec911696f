/*
 * Saves one registered cache map on the IntentService's worker thread, and each start request
 * first puts the service in the foreground. onHandleIntent looks up the map under FILENAME, writes
 * it through writeMap and answers with a local broadcast whose action is BROADCAST plus SAVED,
 * CANCELLED or ERROR. writeMap and buildNotification are static so that AudioCacheUpdater uses the
 * same write and the same notification channel.
 */
package com.mivorio.dev230101.app311123;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService has registered under FILENAME to the app-private file of
 * that name. Answers SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev230101.app311123.extra.FILENAME";
	private static final String BROADCAST = "com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.";
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * Differs from AudioCacheUpdater's NOTIFICATION_ID, so the two services post separate
	 * notifications.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e0001;

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * onStartCommand runs on the main thread for every start, before the intent is queued for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService must be answered by startForeground.
		startForeground(NOTIFICATION_ID, buildNotification(this, android.R.drawable.ic_menu_save));
		return super.onStartCommand(intent, flags, startId);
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
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		// When no map is registered under the name, nothing is written and the answer is ERROR.
		if (map == null) {
			result = "ERROR";
		} else if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				writeMap(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The answer is sent for each of the three outcomes, and FILENAME lets a listener tell
		// apart answers for different files.
		Intent i = new Intent(BROADCAST + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Writes the map to a temporary file, then puts it in place of the app-private file.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
		File target = context.getFileStreamPath(filename);
		// Writing to a sibling file, e.g. "x" to "x.tmp", leaves the existing file untouched until
		// a complete write is renamed into place.
		File temp = new File(target.getAbsolutePath() + ".tmp");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
		try {
			map.write(out);
		} catch (IOException e) {
			// The stream is closed before the partial file is deleted, and the rethrow makes
			// onHandleIntent answer ERROR.
			out.close();
			temp.delete();
			throw e;
		}
		// The file is closed before the rename, so the renamed file holds everything write
		// produced.
		out.close();
		// When the rename fails, the temporary file is removed and the old file, if any, stays as
		// it was.
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("Unable to write " + target.getAbsolutePath());
		}
	}

	/**
	 * The foreground notification of the cache's worker services, on AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context, int icon) {
		String channelName = context.getString(R.string.audio_manager_notification_channel);
		// Notification channels exist only from Android O on. The lookup creates the channel on
		// the first call and reuses it afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,
						NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
		}
		// The channel id is ignored on versions without channels.
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(channelName)
				.setSmallIcon(icon)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
}
