/*
 * Callback interface that receives a string key together with a CacheItem.CacheState value.
 */
package com.mivorio.dev230101.app311123;

public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
