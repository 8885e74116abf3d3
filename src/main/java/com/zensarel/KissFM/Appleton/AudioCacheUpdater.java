package com.zensarel.KissFM.Appleton;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the service's current one: its registered map, else the file on disk, else a new
 * map. The map is registered and written, and SAVED or ERROR is broadcast with the request's
 * extras. Started as a foreground service, like the saver it extends.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String SET_DOWNLOADED = "com.zensarel.KissFM.Appleton.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.AUDIO_CACHE_FILENAME");
        String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.KEY");
        String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && source != null && source.length() > 0 && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setSaved(source, true);
                map.setStatus(source, CacheItem.CacheStatus.DOWNLOADED);
                map.setPath(source, path);
                AudioCacheService.putCacheMap(filename, map);
                AudioCacheMap.writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                // An unreadable cache file is left as it is, like a failed write: result stays ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast." + result)
                        .addCategory("android.intent.category.DEFAULT")
                        .putExtras(intent));
    }
}
