package com.zensarel.KissFM.Appleton;

import android.os.Environment;

/**
 * Whether audio is cached: only while external storage, which holds the cache folder, is
 * mounted writable.
 */
public final class AutoCacheSettings {
    private AutoCacheSettings() {
    }

    static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
