package com.mivorio.dev230101.app311123;

/**
 * One entry of an AudioCacheMap: the state of a remote track and, once downloaded, its file.
 * pinned means the file has been downloaded into the cache and is kept there.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean pinned;
	// Name of the file in the cache directory; "" while there is none.
	public String fileName = "";
	public CacheState state = CacheState.NONE;

	// Absolute path of the file; "" while there is none.
	String path = "";
	// Download progress in percent.
	int progress;

	CacheItem() {
	}

	CacheItem(CacheItem other) {
		this.pinned = other.pinned;
		this.fileName = other.fileName;
		this.state = other.state;
		this.path = other.path;
		this.progress = other.progress;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
