package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files
 * folder and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service, as is
 * AudioCacheUpdater, which extends it.
 */
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.zensarel.KissFM.Appleton.extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Goes to the foreground with a small notification on the "audio_cache" channel, which is
     * created here too when the cache service has not yet made it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelName = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(channelName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_download_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                AudioCacheMap.writeFile(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            // result stays ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast." + result)
                        .addCategory("android.intent.category.DEFAULT")
                        .putExtra(FILENAME, filename));
    }
}
