package com.mivorio.dev230101.app311123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME (or else read from that file, or else a new one) gets KEY marked
 * downloaded at PATH and is written back to the file. Answers SAVED, CANCELLED or ERROR with all
 * extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app311123.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app311123.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev230101.app311123.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev230101.app311123.extra.PATH";
	private static final int NOTIFICATION_ID = 0x5a7e0002;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService must be answered by startForeground.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, android.R.drawable.ic_menu_save));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
				path == null || path.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.readMap(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				if (cancelled) {
					result = "CANCELLED";
				} else {
					map.setPath(key, path);
					map.setDownloaded(key, true);
					map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					AudioCacheSaver.writeMap(this, filename, map);
					result = "SAVED";
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent i = new Intent(BROADCAST + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			i.putExtras(intent.getExtras());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
