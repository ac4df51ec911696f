/*
 * Keeps a cache map of downloaded audio items for one current cache file, and lets other
 * components read and change it through a binder or through start intents. Downloads, saves and
 * loads run in separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Their results come back as local broadcasts to four inner receivers. These
 * receivers update the current map, the pending-download set and the active-download counter, then
 * re-broadcast AudioCache actions. Maps are also kept in a static registry keyed by filename,
 * which outlives any one instance. When the last tracked download ends, unsaved changes are saved
 * and the foreground notification is removed.
 */
package com.mivorio.dev230101.app311123;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by sending every item query and update to currentMap. currentMap is
 * replaced when the current file is switched or merged.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

	/**
	 * Added to every intent this service sends and to every filter it registers.
	 */
	public static final String AUDIO_CACHE_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	/**
	 * These are the actions the service re-broadcasts to local listeners. Each one carries the
	 * extras set by the matching broadcast method further down.
	 */
	public static final String AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev230101.app311123.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev230101.app311123.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_SAVED = "com.mivorio.dev230101.app311123.AudioCache.broadcast.SAVED";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_LOADED = "com.mivorio.dev230101.app311123.AudioCache.broadcast.LOADED";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_ERROR = "com.mivorio.dev230101.app311123.AudioCache.broadcast.ERROR";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_CANCELLED = "com.mivorio.dev230101.app311123.AudioCache.broadcast.CANCELLED";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_DELETED = "com.mivorio.dev230101.app311123.AudioCache.broadcast.DELETED";
	public static final String AUDIO_CACHE_BROADCAST_ACTION_STATUS_CHANGE = "com.mivorio.dev230101.app311123.AudioCache.broadcast.STATUS_CHANGE";

    public static final String AUDIO_CACHE_BROADCAST_ACTION_ALREADY_IN_CACHE = "com.mivorio.dev230101.app311123.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.KEY");
				// A missing or empty key drops the broadcast entirely, so no download-finished
				// bookkeeping happens for it.
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", false)) {
						// Start playback right away if requested.
						PendingIntent autoPlayIntent = intent.getParcelableExtra(
								"com.mivorio.dev230101.app311123.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// DO NOTHING
							}
						}
					}
					// Only a key that is in this service's pending set holds a slot in
					// activeDownloads. For any other key, the downloaded broadcast is still sent
					// but the counter is left alone.
					if (isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// The set is dropped when it becomes empty. isDownloadPending and
							// addPendingDownload both treat null as an empty set.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// Clamping at zero keeps extra results from pushing the counter negative.
						// Reaching zero means the last tracked download ended, so pending map
						// changes are saved and the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.KEY");
				if (key != null && key.length() > 0 && isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.KEY");
				if (key != null && key.length() > 0 && isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// BroadcastReceivers
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Accepts downloader events for downloads stamped with the current cache file, or for keys
		 * already in the current map. Other events are ignored, except DOWNLOADED, which may be
		 * handed on to the updater.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.AUDIO_CACHE_FILENAME");
			// A download is current when the AUDIO_CACHE_FILENAME extra that startDownload stamps
			// on it matches currentFile. A null filename is never current.
			boolean isCurrent = (filename != null && filename.equals(currentFile));
			if ("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrent || currentMap.hasItem(key))) {
					String path = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.TO_PATH");
					currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// This adds the key to the pending set so its later DOWNLOADED, CANCELLED or
					// ERROR result counts against activeDownloads. Adding a key that is already
					// there leaves the set unchanged.
					addPendingDownload(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentMap.hasItem(key)) {
						String path = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.TO_PATH");
						// Set download flag. No save until queue is empty.
						currentMap.setDownloaded(key, true);
						currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", false)) {
							// Start playback right away if requested.
							PendingIntent autoPlayIntent = intent.getParcelableExtra(
									"com.mivorio.dev230101.app311123.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// DO NOTHING
								}
							}
						}
						// This is read before the key is removed from the pending set below,
						// because that removal would make isDownloadPending return false.
						boolean createdTask = (isCurrent || isDownloadPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// For example, with two downloads queued, activeDownloads is 2. The first
						// DOWNLOADED makes it 1 with no save. The second makes it 0, which starts
						// saveIfChanged and stopForeground.
						if (createdTask) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This also runs when the key was found in the current map above, so a
					// download stamped with another file can update both the current map and,
					// through the updater, that other file.
					if (!isCurrent) {
						String path = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.TO_PATH");
						if (filename != null && filename.length() > 0 &&
								key != null && key.length() > 0 &&
								path != null && path.length() > 0) {
							// The download belongs to another cache file; let the updater record it.
							Intent updateIntent = new Intent("com.mivorio.dev230101.app311123.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev230101.app311123.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mivorio.dev230101.app311123.extra.KEY", key);
							updateIntent.putExtra("com.mivorio.dev230101.app311123.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev230101.app311123.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrent || currentMap.hasItem(key))) {
					// Both values default to 0 when missing. They are cast to int because
					// setProgress takes int values for the maximum and the current progress.
					long progress = intent.getLongExtra("com.mivorio.dev230101.app311123.extra.PROGRESS_BYTES", 0);
					long progressTotal = intent.getLongExtra("com.mivorio.dev230101.app311123.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.TO_PATH");
					// Shows only the last path segment. For example, "/data/cache/song.mp3"
					// becomes "song.mp3". A backslash is used only when no forward slash exists, a
					// path with neither is shown whole, and a null path shows empty text.
					String fileName = "";
					if (filePath != null) {
						int i;
						i = filePath.lastIndexOf('/');
						if (i < 0) {
							i = filePath.lastIndexOf('\\');
						}
						if (i >= 0) {
							fileName = filePath.substring(i + 1);
						} else {
							fileName = filePath;
						}
					}
					// The shared builder is changed in place, and posting with the foreground
					// notification's id replaces that notification instead of adding a second one.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) progressTotal, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev230101.app311123.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrent || currentMap.hasItem(key))) {
					// The status is set for any matching key. The counter only moves when the
					// download was current or is in the pending set.
					currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev230101.app311123.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrent || currentMap.hasItem(key))) {
					currentMap.setStatus(key, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE");
					// A non-empty message is forwarded as ERROR_MESSAGE. Otherwise broadcastError
					// sends a generic error with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(AUDIO_CACHE_BROADCAST_ACTION_ERROR);
						errorIntent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
						errorIntent.putExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrent || isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only accepts results for the filename in pendingSaveFile. Results for any other save are
	 * ignored, so their listeners get nothing from this service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					// Only SAVED updates lastSavedTime, to the time the save started, so changes
					// made while it ran stay unsaved. After a cancel or error, hasUnsavedChanges
					// stays true, so the next saveIfChanged tries again.
					lastSavedTime = saveStartTime;
					broadcastSaved(filename);
					// Clearing the pending name lets startSave accept a new save for this file.
					pendingSaveFile = "";
					// Whatever the save's outcome, a queued load filename is passed to loadFile
					// once the save has cleared, and then the queue is emptied.
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					pendingSaveFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. A plain load is accepted only for the current file. A
	 * load with MERGE_AND_DELETE merges another file's registered map into the current one, then
	 * deletes and forgets that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.MERGE_AND_DELETE", false)) {
						// Load file for merging and deletion
						boolean broadcast = false;
						// A merge of the current file into itself is skipped, as is a file with no
						// map in the registry. In both cases nothing is broadcast.
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								// The loaded map takes in the current map, then replaces it while
								// keeping the current filename. The merged result is registered
								// and later saved under currentFile, not under the merged file's
								// name.
								if (map != currentMap && currentMap != null) {
									// Merge current map first.
									map.merge(currentMap);
								}
								currentMap = map;
								registerCacheMap(currentFile, currentMap);
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									// The source file on disk is deleted in the background and the
									// result is not checked. The merge has already happened in
									// memory.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean result) {
											// Result is ignored.
										}
									}).execute(path);
								}
								// Records the file under a notfound_ preference key, which
								// isNotFound reads. Nothing in this service clears that flag.
								markNotFound(AudioCacheService.this, filename);
								// Stop tracking the merged file's map.
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								broadcast = true;
							}
						}
						if (broadcast) {
							// Show load is done
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// pendingLoadFile still holds this filename here. So if
							// switchCurrentFile finds no registered map, its loadFile call is
							// skipped and an empty map is used instead.
							switchCurrentFile(filename, true);
							if (filename.equals(queuedLoadFile)) {
								queuedLoadFile = "";
							}
							// A completed load counts as a change, so the next saveIfChanged will
							// write the current map back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							pendingLoadFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
				// A missing merge source is only flagged. No error is broadcast and
				// pendingLoadFile is left alone, because a merge never sets it.
				if (intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors during a merge are dropped. Only a plain load for the pending file clears
				// pendingLoadFile and reports an error.
				boolean merged = intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.MERGE_AND_DELETE", false);
				if (!merged) {
					String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each receiver is non-null exactly while it is registered. onCreate creates and registers it
	 * only if it is null, and onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// Manager
	private CacheStatusListener externalListener;

	/**
	 * Passed to every new AudioCacheMap through getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE_IN_MEGABYTES = 1024;
	/**
	 * Keys this service is tracking as in-flight downloads. The set is null instead of empty, and
	 * is created lazily by addPendingDownload.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Filename of the save in flight, or "" when there is none. It blocks a second save of the
	 * same file and filters saver broadcasts. It stays null until onCreate sets it.
	 */
	private String pendingSaveFile;
	/**
	 * Filename of the load in flight, or "". It blocks a repeat loadFile for the same file, and
	 * the loader receiver matches results against it.
	 */
	private String pendingLoadFile;
	/**
	 * A filename waiting to be loaded once the current save finishes. It is emptied when loadFile
	 * starts that file.
	 */
	private String queuedLoadFile = "";
	/**
	 * Incremented each time startDownload shows the foreground notification, and decremented as
	 * each tracked download finishes. Zero means no tracked download is running.
	 */
	private int activeDownloads;
	/**
	 * Set on every status change and on each completed load or merge. hasUnsavedChanges compares
	 * it with lastSavedTime.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	/**
	 * Taken just before the saver starts. On success it is copied into lastSavedTime, so changes
	 * made during the save still count as unsaved.
	 */
	private long saveStartTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set on each map made current. It turns a map-driven file deletion into either a DELETED
	 * broadcast or an error message naming the path.
	 */
	private AudioCacheMap.FileOperationListener deleteListener = new AudioCacheMap.FileOperationListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built during construction, before onCreate, so the accessors have a map from the start. It
	 * is set to null in onDestroy, which is why each accessor checks for null.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	//We always have exactly one current filename
	String currentFile = "";

	// Cache maps tracked per filename.
	static private Map<String, AudioCacheMap> cacheMaps;

	// Bound manager
	public IBinder onBind(Intent intent) {
		// A new binder is returned on each bind. It holds this service so callers can use the
		// AudioCacheManager methods directly.
		return new ServiceBinder<>(this);
	}

	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one getNotificationBuilder uses. Low importance and no
			// lights, vibration, badge or lock-screen display keep the download notification
			// quiet.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh one, so the
		// current map can be changed without touching that shared instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Without this listener, status changes would neither mark the map unsaved nor be
		// broadcast.
		currentMap.statusListener = statusListener;

		// All four receivers use the same category and the local broadcast manager, so they only
		// hear broadcasts sent inside this process.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The pending save name is reset only when the receiver is newly registered, which
				// also makes it non-null from here on.
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app311123.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result can arrive during teardown. pendingSaveFile
	 * is cleared before saveIfChanged, so an earlier in-flight save of the same file does not
	 * block the final save.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentMap is set to null, because startSave needs both currentFile and
		// currentMap.
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		// The tracked maps outlive this service, so none may keep its listeners.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		currentMap = null;
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The counter goes up once per started download. Repeated startForeground calls with the same
	 * id update the notification rather than adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Registers a cache map under the given filename; a null map removes it.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		// The registry is static and created lazily as a ConcurrentHashMap, so it is shared by
		// every instance. Null or empty filenames are ignored, which keeps null keys out of it.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns whether the given cache file was marked as not found.
	 */
	static boolean isNotFound(Context c, String filename) {
		boolean r = false;
		// Reads the same preferences file and notfound_ prefix as markNotFound. An empty filename
		// returns false without reading preferences.
		if (filename.length() > 0) {
			SharedPreferences prefs = c.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (prefs != null) {
				r = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return r;
	}

	private static void markNotFound(Context c, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = c.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (prefs != null) {
				// apply writes asynchronously, but a later read through the same SharedPreferences
				// object already sees the new value.
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns tracked map.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty filename, before anything is registered, or when the
		// name has no entry.
		AudioCacheMap r = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				r = cacheMaps.get(filename);
			}
		}
		return r;
	}

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE_IN_MEGABYTES;
	}

	/**
	 * For example, a save starts at 1000 ms and an item changes at 1005 ms. The SAVED result sets
	 * lastSavedTime to 1000, and since 1005 > 1000 the change still counts as unsaved.
	 */
	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a fresh service has no unsaved changes. A change in the same
		// millisecond as the start of the save counts as saved.
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * Called when the download counter reaches zero and in onDestroy. It saves currentMap under
	 * currentFile.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, currentMap);
		}
	}

	/**
	 * One builder is created lazily and reused. Progress updates set its text in place, so that
	 * text stays until startDownload resets it to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

// CacheService
	private void addPendingDownload(String key) {
		// Created on demand because finished downloads set the set to null once it is emptied.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Assigned in onCreate. Every send and receiver registration in this class goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Attached to each map made current. Each status change records the time as unsaved work,
	 * broadcasts STATUS_CHANGE, and then calls externalListener if one is set.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};
	
	/**
	 * With no registered map for the filename, a fresh empty map is registered under it and a load
	 * is requested. A registered map is adopted, after taking in the old current map when merge is
	 * true. currentFile changes in both cases.
	 */
	final void switchCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentMap.statusListener = statusListener;
			registerCacheMap(filename, currentMap);
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (merge && currentMap != null && map != currentMap) {
				// Skipped when the registered map is already the current one, so a map never
				// merges into itself.
				map.merge(currentMap);
			}
			currentMap = map;
		}
		currentFile = filename;
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_SAVED);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_ALREADY_IN_CACHE);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_LOADED);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which operation
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_ERROR);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * deleteListener and deleteCachedFile pass the item key here as the FILE value.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_ERROR);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_CANCELLED);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADING);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_DELETED);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ACTION_STATUS_CHANGE);
		intent.addCategory(AUDIO_CACHE_BROADCAST_CATEGORY);
		// The state is sent as its enum name, and the item key goes in the FILE extra.
		intent.putExtra("com.mivorio.dev230101.app311123.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev230101.app311123.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void loadFile(String filename) {
		// A second request for the file already loading is ignored. Requests for other files go
		// ahead and replace pendingLoadFile, so results for the earlier file no longer match it.
		if (filename != null && filename.length() > 0 &&
				!filename.equals(pendingLoadFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", filename);
			pendingLoadFile = filename;
			startService(intent);
			// Check if was already queued.
			if (filename.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}

	/**
	 * Registers the map under the filename before starting the saver, so it can be found through
	 * getCacheMap under that name. The start time is recorded before the saver starts.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null &&
				!filename.equals(pendingSaveFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", filename);
			pendingSaveFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void saveCache(String filename) {
		startSave(filename, currentMap);
	}

	final boolean isDownloadPending(String key) {
		return (pendingDownloads != null && key != null &&
				pendingDownloads.contains(key));
	}

	/**
	 * Downloads without overwrite or autoplay. A cached file that still exists on disk is reported
	 * as already in the cache instead.
	 */
	public final boolean downloadFile(String key) {
		return startDownload(key, false, false, null);
	}

	public final boolean deleteCachedFile(final String key) {
		boolean r = false;
		// This needs network connectivity even though the deletion is local. Without it the method
		// returns false and changes nothing.
		if (currentMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()) {
			if (currentMap.isCached(key)) {
				final String path = currentMap.getFilePath(key);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						// The map is taken now, since the current file may change before the
						// callback runs.
						final AudioCacheMap map = currentMap;
						// The map changes and the DELETED broadcast happen in the callback, only
						// after the background deletion has finished.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									map.setDownloaded(key, false);
									map.setStatus(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key,
											getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						// The file is already gone from disk, so the map is reset right away and
						// no DELETED broadcast is sent.
						currentMap.setDownloaded(key, false);
						currentMap.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				// True means the key was cached, even if its path was empty or the background
				// deletion later fails.
				r = true;
			}
		}
		return r;
	}

	// These only update the current map.
	public final void setItemProgress(String key, int percentageComplete) {
		if (currentMap != null) {
			currentMap.setProgress(key, percentageComplete);
		}
	}

	public final void setItemFlag(String key, boolean flag) {
		if (currentMap != null) {
			currentMap.setDownloaded(key, flag);
		}
	}

	public final void setItemProgressStatus(String key, int percentageComplete, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setProgressStatus(key, percentageComplete, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	/**
	 * Returns the shared empty item instead of null when no map exists, such as after onDestroy.
	 */
	public final CacheItem getCacheItem(String key) {
		if (currentMap != null) {
			return currentMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String key) {
		if (currentMap != null) {
			return currentMap.hasItem(key);
		} else {
			return false;
		}
	}

	public final boolean isCached(String key) {
		if (currentMap != null) {
			return currentMap.isCached(key);
		} else {
			return false;
		}
	}

	public final String getFilePath(String key) {
		if (currentMap != null) {
			return currentMap.getFilePath(key);
		} else {
			return "";
		}
	}

	public final String getFileName(String key) {
		if (currentMap != null) {
			return currentMap.getFileName(key);
		} else {
			return "";
		}
	}

	public final String getCacheDirectory() {
		if (currentMap != null) {
			return currentMap.getDirectory();
		} else {
			return "";
		}
	}

	/**
	 * Returns true if the key is already pending, already on disk, or a download was started.
	 * Returns false when offline, when the key is null or empty, or when no map is present. The
	 * foreground notification is shown, and the counter incremented, only when a download starts.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		boolean r = false;
		// A key already in flight returns true at once, without touching the map or the counter.
		if (!isDownloadPending(key)) {
			if (currentMap != null && key != null && key.length() > 0) {
				// A cached key whose file still exists is set to READY and reported as already
				// cached, with no download and no counter change. A cached key whose file has gone
				// falls through and is downloaded again.
				if (!overwrite && currentMap.isCached(key)) {
					// Do check for path and download if not.
					String path = currentMap.getFilePath(key);
					File f = new File(path);
					if (f.exists()) {
						// This behavior can be skipped by setting overwrite.
						currentMap.setStatus(key, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(key, path);
						r = true;
					}
				}
				if (!r && ConnectivityChecker.isConnected()) {
					// The notification is shown first, which also increments activeDownloads
					// before the status changes to QUEUED.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					showForegroundNotification(notification);
					//Add to map...
					currentMap.setStatus(key, CacheItem.CacheState.QUEUED);
					File dir = new File(currentMap.getDirectory());
					dir.mkdirs();
					// The map generates the target path for the key and stores it. The downloader
					// then receives the path read back from the map.
					String path = currentMap.generateFilePath(key);
					currentMap.setPath(key, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", key);
					intent.putExtra("com.mivorio.dev230101.app311123.extra.TO_PATH", currentMap.getFilePath(key));
					intent.putExtra("com.mivorio.dev230101.app311123.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", autoPlay);
					intent.putExtra(
							"com.mivorio.dev230101.app311123.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev230101.app311123.extra.TIMESTAMP",
							System.currentTimeMillis());
					if (autoPlayIntent != null) {
						intent.putExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
					}
					// The downloader is always told not to overwrite. The overwrite argument only
					// decides whether the cached-file check above is skipped.
					intent.putExtra("com.mivorio.dev230101.app311123.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// HTML responses are rejected, so the downloader does not store an error page
					// as audio.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev230101.app311123.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
					r = true;
					// The key is added after the downloader starts. This works because the
					// downloader's broadcasts arrive later through the local broadcast manager.
					addPendingDownload(key);
				}
			}
		} else {
			// Already downloading.
			r = true;
		}
		return r;
	}

	// End CacheService

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action. Unrecognised actions fall through to the return
		// with no effect.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.START")) {
			// Nothing to do besides starting the service.
		} else if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFile. If both are empty,
			// startSave ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
			// change is newer than the last confirmed save.
			if (!intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FILENAME");
			// The same currentFile fallback applies to loads, and loadFile ignores an empty name
			// or a load already in progress.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(
					"com.mivorio.dev230101.app311123.extra.AUTOPLAY_INTENT");
			// A missing FROM_URI gives a null key, which startDownload rejects without starting
			// anything.
			startDownload(key, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.mivorio.dev230101.app311123.AudioCache.action.DELETE")) {
		String key = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.FROM_URI");
		deleteCachedFile(key);
		}
		// Once killed, the service is not recreated for these start requests.
		return Service.START_NOT_STICKY;
	}

}
