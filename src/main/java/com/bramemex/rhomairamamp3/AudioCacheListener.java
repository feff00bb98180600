package com.bramemex.rhomairamamp3;

/**
 * What the screens hold of the cache service; ItemStatusListener hears every item status change.
 */
public interface AudioCacheListener {

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
