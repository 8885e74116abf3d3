package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder) into a new AudioCacheMap, registers it
 * under that name with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.zensarel.KissFM.Appleton.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.zensarel.KissFM.Appleton.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a null name or one with a path separator
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast." + result)
                        .addCategory("android.intent.category.DEFAULT")
                        .putExtra(FILENAME, filename)
                        .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
