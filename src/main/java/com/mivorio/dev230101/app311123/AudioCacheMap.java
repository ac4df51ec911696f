package com.mivorio.dev230101.app311123;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cached tracks of one cache file, by key (the track's remote URI). Items are kept in the
 * order their files were downloaded, oldest first; when the downloaded files outgrow the map's
 * size, the oldest are deleted. Downloads go to the "audio" folder of the application's cache
 * directory. The methods may be called from the services' worker threads.
 */
public class AudioCacheMap {

	public interface FileOperationListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	// A map without items and without a size; AudioCacheService replaces it before use.
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_MAGIC = 0x41434d31; // "ACM1"
	private static final int FILE_VERSION = 1;
	private static final String CACHE_FOLDER = "audio";

	public volatile CacheStatusListener statusListener;
	public volatile FileOperationListener deleteListener;

	private final int cacheSizeInMegabytes;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int cacheSizeInMegabytes, FileOperationListener deleteListener) {
		this.cacheSizeInMegabytes = cacheSizeInMegabytes;
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the items of other. For a key both maps hold, other's item wins unless only this
	 * map's item is cached.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		boolean changed = false;
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : entries) {
				CacheItem mine = items.get(e.getKey());
				CacheItem theirs = e.getValue();
				if (mine == null || !isCached(mine) || isCached(theirs)) {
					items.put(e.getKey(), theirs);
					changed = true;
				}
			}
		}
		if (changed) {
			trimToSize(null);
		}
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		if (key == null || status == null) {
			return;
		}
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = (item.state != status);
			item.state = status;
		}
		if (changed) {
			notifyStatus(key, status);
		}
	}

	/**
	 * Marks the key's file as downloaded (pinned) or not. A newly downloaded file becomes the
	 * newest one, and older files are deleted while the cache is over its size.
	 */
	public void setDownloaded(String key, boolean downloaded) {
		if (key == null) {
			return;
		}
		boolean changed;
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = (item.pinned != downloaded);
			item.pinned = downloaded;
			if (downloaded) {
				item.progress = 100;
				// Re-inserting moves the item to the end: the newest download.
				items.remove(key);
				items.put(key, item);
			}
			state = item.state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
		if (downloaded) {
			trimToSize(key);
		}
	}

	public synchronized void setProgress(String key, int percentageComplete) {
		if (key != null) {
			obtain(key).progress = percentageComplete;
		}
	}

	public void setProgressStatus(String key, int percentageComplete, CacheItem.CacheState status) {
		setProgress(key, percentageComplete);
		setStatus(key, status);
	}

	/**
	 * A copy of the key's item, or an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		return (item != null ? new CacheItem(item) : CacheItem.empty());
	}

	public synchronized CacheItem.CacheState getItemState(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	public synchronized boolean hasItem(String key) {
		return (key != null && items.containsKey(key));
	}

	/**
	 * Whether the key's file was downloaded. The file itself is not checked.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		return (item != null && isCached(item));
	}

	/**
	 * The path of the key's file. A plain file name (no '/') that is no key gives its path in the
	 * cache directory. Otherwise "".
	 */
	public synchronized String getFilePath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		CacheItem item = items.get(key);
		if (item != null) {
			return item.path;
		}
		if (key.indexOf('/') < 0 && key.indexOf('\\') < 0) {
			String dir = getDirectory();
			if (dir.length() > 0) {
				return new File(dir, key).getAbsolutePath();
			}
		}
		return "";
	}

	public synchronized String getFileName(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		return (item != null ? item.fileName : "");
	}

	/**
	 * The cache directory: "audio" in the application's cache directory; "" when the process has
	 * no application yet.
	 */
	public String getDirectory() {
		Application app = ActivityThread.currentApplication();
		if (app == null) {
			return "";
		}
		return new File(app.getCacheDir(), CACHE_FOLDER).getAbsolutePath();
	}

	/**
	 * A path in the cache directory that depends only on the key: a digest of the key plus the
	 * extension of its last path segment, e.g. "…/audio/3f2a…9c.mp3".
	 */
	public String generateFilePath(String key) {
		String name = digest(key != null ? key : "");
		String segment = (key != null ? Uri.parse(key).getLastPathSegment() : null);
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			if (dot >= 0 && dot < segment.length() - 1) {
				String ext = segment.substring(dot + 1).toLowerCase(Locale.US);
				if (ext.length() <= 5 && ext.matches("[a-z0-9]+")) {
					name = name + "." + ext;
				}
			}
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setPath(String key, String path) {
		if (key != null) {
			CacheItem item = obtain(key);
			item.path = (path != null ? path : "");
			item.fileName = (item.path.length() > 0 ? new File(item.path).getName() : "");
		}
	}

	/**
	 * Writes the map: its size, then each item in download order.
	 */
	public void write(OutputStream out) throws IOException {
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(FILE_MAGIC);
		data.writeInt(FILE_VERSION);
		data.writeInt(cacheSizeInMegabytes);
		data.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> e : entries) {
			CacheItem item = e.getValue();
			data.writeUTF(e.getKey());
			data.writeUTF(item.path);
			data.writeBoolean(item.pinned);
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	/**
	 * Reads a map written by write. The map has no listeners.
	 */
	public static AudioCacheMap read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		if (data.readInt() != FILE_MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		int version = data.readInt();
		if (version != FILE_VERSION) {
			throw new IOException("Unknown audio cache file version " + version);
		}
		AudioCacheMap map = new AudioCacheMap(data.readInt(), null);
		int count = data.readInt();
		if (count < 0) {
			throw new IOException("Corrupt audio cache file");
		}
		for (int i = 0; i < count; i++) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.path = data.readUTF();
			item.fileName = (item.path.length() > 0 ? new File(item.path).getName() : "");
			item.pinned = data.readBoolean();
			String state = data.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(state);
			} catch (IllegalArgumentException e) {
				item.state = CacheItem.CacheState.NONE;
			}
			item.progress = data.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Deletes the oldest downloaded files, never keepKey's, while the files take more than the
	 * cache size. A size of 0 or less sets no limit. Each deletion is reported to deleteListener.
	 */
	private void trimToSize(String keepKey) {
		if (cacheSizeInMegabytes <= 0) {
			return;
		}
		long limit = cacheSizeInMegabytes * 1024L * 1024L;
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		long total = 0;
		for (Map.Entry<String, CacheItem> e : entries) {
			if (isCached(e.getValue())) {
				total += new File(e.getValue().path).length();
			}
		}
		Iterator<Map.Entry<String, CacheItem>> it = entries.iterator();
		while (total > limit && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			String key = e.getKey();
			CacheItem item = e.getValue();
			if (!isCached(item) || key.equals(keepKey)) {
				continue;
			}
			File f = new File(item.path);
			long length = f.length();
			boolean deleted = (f.delete() || !f.exists());
			if (deleted) {
				total -= length;
				setDownloaded(key, false);
				setStatus(key, CacheItem.CacheState.READY);
			}
			FileOperationListener listener = deleteListener;
			if (listener != null) {
				listener.onFileDeleted(key, item.path, deleted);
			}
		}
	}

	private static boolean isCached(CacheItem item) {
		return (item.pinned && item.path != null && item.path.length() > 0);
	}

	// Must hold the lock.
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> r = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			r.add(new java.util.AbstractMap.SimpleImmutableEntry<String, CacheItem>(e.getKey(), new CacheItem(e.getValue())));
		}
		return r;
	}

	private void notifyStatus(String key, CacheItem.CacheState status) {
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	private static String digest(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] hash = md.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
