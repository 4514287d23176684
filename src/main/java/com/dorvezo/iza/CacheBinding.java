/*
 * Declares the callback through which a cached item's status change is reported by its key.
 */
package com.dorvezo.iza;

/**
 * What a screen holds of a bound AudioCacheService.
 */
public interface CacheBinding {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
