package com.zensarel.KissFM.Appleton;

/**
 * Whether queued tracks may be downloaded: only while the cache can take them
 * (AutoCacheSettings.isEnabled).
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        return AutoCacheSettings.isEnabled();
    }
}
