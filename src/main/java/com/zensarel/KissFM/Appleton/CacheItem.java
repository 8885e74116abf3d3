package com.zensarel.KissFM.Appleton;

/**
 * One entry of the audio cache: whether its file is saved, its status, the file's path and the
 * playback progress kept for it.
 */
public class CacheItem {
    /**
     * Every state of a cached source: its download (QUEUED to DOWNLOADED, READY once a cached
     * file is at hand, CANCELLED, ERROR) and its playback (PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    boolean saved;
    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    int progress;

    /**
     * The one shared item that stands for no entry: unsaved, NONE, no path. Do not change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
