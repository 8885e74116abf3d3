package com.zensarel.KissFM.Appleton;

/**
 * Something that keeps the audio cache (AudioCacheService), with the listener it tells of each
 * status change of a cached source.
 */
public interface CacheLoader {
    interface StatusListener {
        void onStatusChanged(String source, CacheItem.CacheStatus status);
    }
}
