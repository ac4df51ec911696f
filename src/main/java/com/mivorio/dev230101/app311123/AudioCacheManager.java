package com.mivorio.dev230101.app311123;

/**
 * The role AudioCacheService plays for its clients; they reach its members through the service
 * itself.
 */
public interface AudioCacheManager {
}
