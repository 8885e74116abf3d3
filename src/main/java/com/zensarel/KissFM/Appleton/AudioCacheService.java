/*
 * Runs an Android service that keeps a map of cached audio items keyed by source URI, and persists
 * that map to named cache files through helper services. Start commands and bound clients reach
 * saveCache, loadCache, downloadFile and deleteCachedFile, which start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Four receivers pick up those helpers'
 * local broadcasts, update the active map, and re-send this service's own AudioCache broadcasts.
 * Shared state ties the steps together: currentFilename names the active map, saverFilename and
 * loaderFilename guard saves and loads in flight, and pendingDownloads with activeDownloads decide
 * when the foreground notification is dropped. onCreate must run first, because it sets
 * broadcastManager and registers the receivers that every later step depends on.
 */
package com.zensarel.KissFM.Appleton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader{
    /**
     * Built lazily by getNotificationBuilder and reused, so that startForeground and the later
     * progress updates change one notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads that still hold the foreground notification. downloadFile raises it, and
     * each counted DOWNLOADED, CANCELLED or ERROR lowers it, clamped at zero. Reaching zero runs
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Sources with a download in flight. Every removal sets the field back to null once the set is
     * empty, which isPending and addPendingDownload both handle.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that statusListener calls after its local broadcast. While it is
     * null, nothing is forwarded.
     */
    private CacheLoader.StatusListener listener;
    /**
     * Set from saveStartTime when a SAVED result matches saverFilename, and compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /** When the save in saverFilename started: its SAVED result covers only changes made before. */
    private long saveStartTime;
    /**
     * Bumped by every status change and after each applied load, so a value above lastSaveTime
     * marks the map as unsaved.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file that the active map belongs to. Downloads are tagged with it, and
     * receivers compare incoming file names against it. It stays empty until switchToCache runs.
     */
    String currentFilename = "";
    /**
     * Name of the file whose save is in flight, or empty. startSaving refuses a second save for
     * the same name, and each saver result for that name clears it.
     */
    private String saverFilename;
    /**
     * Name of the file whose load is in flight, or empty. loadCache refuses to start the same load
     * twice, and loader results for that name clear it.
     */
    private String loaderFilename;
    /**
     * File to load once the save in flight ends. Each saver outcome loads it and empties it, and
     * loadCache empties it when it starts that same file directly.
     */
    private String queuedFilename = "";
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
     * message includes the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String source, String path, boolean success) {
            if(success) {
                broadcastDeleted(source, path);
            }else{
                broadcastErrorFor(source, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered by this service
     * goes through it, so none of these events leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The active map. The field initializer runs before onCreate, which then attaches
     * statusListener. switchToCache and the merge-and-delete load replace it, and onDestroy sets
     * it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Attached to whichever map is active, so every item status change is recorded, broadcast and
     * forwarded from one place.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String source, CacheItem.CacheStatus status) {
            // hasUnsavedChanges reads this timestamp, so any status change, including a download
            // state change, makes the next saveIfChanged write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILE", source);
            // Sent before the outside listener runs, so broadcast receivers see the change first.
            broadcastManager.sendBroadcast(broadcastIntent);
            if(listener != null) {
                listener.onStatusChanged(source, status);
            }
        }
    };
    /**
     * Static registry of maps by cache file name, created on first put. Because it is static, maps
     * outlive a service instance. It is a ConcurrentHashMap so lookups from other threads stay
     * consistent.
     */
    private static Map < String, AudioCacheMap > audioCacheMaps;

    /**
     * An empty or null name is ignored. A null map removes the entry for that name instead of
     * storing null.
     */
    public static void putCacheMap(String source, AudioCacheMap map) {
        if(source != null && source.length() > 0) {
            if(audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap< String, AudioCacheMap >();
            }
            if(audioCacheMaps != null) {
                if(map != null) {
                    audioCacheMaps.put(source, map);
                } else {
                    audioCacheMaps.remove(source);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String source) {
        if(source != null && source.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(source);
        }
        return null;
    }

    /**
     * A null pendingDownloads counts as an empty set, so the method returns false without needing
     * the set to exist.
     */
    final boolean isPending(String source) {
        return pendingDownloads != null && source != null && pendingDownloads.contains(source);
    }

    /**
     * This delegate and the ones below do nothing, or return a neutral value, when cache is null,
     * which is the case after onDestroy.
     */
    public final void setItemStatus(String source, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(source, status);
        }
    }

    public final void setSaved(String source, boolean status) {
        if(cache != null) {
            cache.setSaved(source, status);
        }
    }

    public final void setItemProgress(String source, int progress) {
        if(cache != null) {
            cache.setProgress(source, progress);
        }
    }

    public final boolean hasItem(String source) {
        if(cache != null) {
            return cache.hasItem(source);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers can use the
     * result without a null check.
     */
    public final CacheItem getItem(String source) {
        if(cache != null) {
            return cache.getItem(source);
        }
        return CacheItem.empty();
    }

    public final boolean isItemCached(String source) {
        if(cache != null) {
            return cache.isItemCached(source);
        }
        return false;
    }

    public final String getCachePath(String source) {
        if(cache != null) {
            return cache.getCachePath(source);
        }
        return "";
    }

    /**
     * Writes the active map to currentFilename only when there have been changes since the last
     * completed save began. With an empty currentFilename, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Creates the set on first use, because every removal path resets it to null once it is empty.
     */
    private void addPendingDownload(String source) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet< String >();
        }
        pendingDownloads.add(source);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is registered under the name before the saver starts, so it can be found through
     * getCacheMap. The start time is stored so the SAVED handler can mark only earlier changes as
     * saved.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(saverFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saverIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", filename);
            saverFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, which lets the save run while the app is in the
            // background.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active, is registered, and
     * a load is started. Once the loader reports LOADED, this method runs again with merge true.
     * If a different map is then registered under the name, the current items are merged into it
     * before it becomes active.
     */
    final void switchToCache(String filename, boolean merge) {
        AudioCacheMap nextCache = getCacheMap(filename);
        if(nextCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = this.statusListener;
            putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            // A registered map may still have listeners from an earlier service instance, because
            // onDestroy sets them to null, so they are attached again here.
            nextCache.deleteListener = cacheListener;
            nextCache.statusListener = statusListener;
            if(merge && cache != null && nextCache != cache) {
                nextCache.mergeFrom(cache);
            }
            cache = nextCache;
        }
        // Set after the map swap, so receivers that compare with currentFilename see the new name
        // only once the new map is active.
        currentFilename = filename;
    }

    /**
     * Stores a flag under the key "notfound_" followed by the file name in this service's private
     * preferences. An empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes asynchronously, so the caller is not blocked on disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores an empty name and a second request for a load already in flight.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            // Clears the queued name when it is this same file, so the saver receiver does not
            // start the load a second time.
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the last save start
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A plain request to cache a file: no overwrite and no autoplay. Its result means the same as
     * that of downloadFile.
     */
    public final boolean queueDownload(String source) {
        return downloadFile(source, false, false, null);
    }

    /**
     * Returns true when the source is already pending, is a cache hit whose file exists, or a
     * download was started. Returns false for an empty source, a null cache, or auto-caching
     * disabled. The foreground notification and counter are set up only when a download is started,
     * since only its end counts them down.
     */
    public final boolean downloadFile(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning early keeps a repeated request from starting a second download and from
        // raising activeDownloads twice.
        if(isPending(source)) {
            return true;
        }
        if(cache != null && source != null && source.length() > 0) {
            // The map may list the item as cached while its file is gone. Only an existing file
            // counts as a hit; otherwise the code goes on to a new download.
            if(!overwrite && cache.isItemCached(source)) {
                String path = cache.getCachePath(source);
                if((new File(path)).exists()) {
                    cache.setStatus(source, CacheItem.CacheStatus.READY);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadIntent.addCategory("android.intent.category.DEFAULT");
                    downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", source);
                    downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadIntent);
                    return true;
                }
            }
            // When auto-caching is disabled, no download is started, even for a listed item whose
            // file is missing, and the method returns false.
            if(AutoCacheSettings.isEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground, so the matching countdown in the receivers
                // balances this start.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(source, CacheItem.CacheStatus.QUEUED);
                (new File(cache.getCacheDir())).mkdirs();
                // The path is created and stored in the map before the download starts, and
                // TO_PATH is then read back from the map, so the map and the downloader use the
                // same file.
                String path = cache.createPath(source);
                cache.setPath(source, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", source);
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH", cache.getCachePath(source));
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache file. FileDownloaderReceiver compares
                // this tag with currentFilename to decide whether the result belongs to the active
                // map.
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.zensarel.KissFM.Appleton.extra.OVERWRITE", false);
                ArrayList<String> disabled = new ArrayList<String>();
                disabled.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zensarel.KissFM.Appleton.extra.UNACCEPTABLE_MIME_TYPES", disabled);
                startService(downloadIntent);
                // Marked pending only after the downloader has been started. From then on,
                // isPending makes repeat calls return true at once.
                addPendingDownload(source);
                return true;
            }
        }
        return false;
    }

    /**
     * Tells listeners that a source now has its file at the given path.
     */
    final void broadcastDownloaded(String source, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", source);
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports that a load was applied; the FILENAME extra carries the cache file name, not an item
     * source.
     */
    final void broadcastLoaded(String source) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", source);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a cancelled save or load for the named cache file.
     */
    final void broadcastCancelled(String source) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", source);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast for one item, carrying a readable message.
     */
    final void broadcastErrorFor(String source, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILE", source);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with no message and an empty FILE extra, used when a save, load or download
     * fails without details.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by both delete paths: the map's own delete listener and the delete task started by
     * deleteCachedFile.
     */
    final void broadcastDeleted(String source, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", source);
        broadcastIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false when the cache is null, the source is empty, auto-caching is disabled, or the
     * item is not cached. Otherwise it returns true, even when the stored path is empty. An
     * existing file is deleted by a FileDeleteTask, and the item is updated in its callback. A
     * missing file resets the item right away.
     */
    public final boolean deleteCachedFile(String source) {
        if(cache != null && source != null && source.length() > 0 && AutoCacheSettings.isEnabled() && cache.isItemCached(source)) {
            final String path = cache.getCachePath(source);
            if(path != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if(success) {
                                // The saved flag is cleared before the status is set to READY, so
                                // the status change broadcast already reflects the cleared flag.
                                cache.setSaved(source, false);
                                cache.setStatus(source, CacheItem.CacheStatus.READY);
                                broadcastDeleted(source, path);
                            } else {
                                broadcastErrorFor(source, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // Returns true as soon as the task starts; a failed delete is reported later
                    // by the ERROR broadcast.
                    fileDeleteTask.execute(new String[]{path});
                    return true;
                } else{
                    // The file is already gone, so the item is reset at once, with no task and no
                    // DELETED broadcast.
                    cache.setSaved(source, false);
                    cache.setStatus(source, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce and setOngoing keep
     * progress updates quiet and keep the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map, so statusListener is never attached to
        // that shared instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only when its field is null, which keeps a receiver from
        // being registered twice for this instance.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Starts with no save in flight, so the first startSaving is not blocked by a
                // leftover name.
                saverFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loaderFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save still in flight for the same name does
            // not block the final save.
            saverFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs the last save for unsaved changes. Its SAVED result is not received here, because
        // the saver receiver has already been unregistered.
        saveIfChanged();
        if(cache != null) {
            // The map may stay in the static registry, so its listeners are set to null so that
            // they cannot call into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if(action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.START")) {
        } else {
            if(action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                // SAVE_CACHE with no FILENAME extra falls back to the active file. For example,
                // with currentFilename "a" and no extra, "a" is saved.
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, a map unchanged since the last save start is not
                // written again.
                if(!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else{
                if(action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                    loadCache(filename);
                }else{
                    // SET_ITEM is accepted here but takes no further action.
                    if(!action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.SET_ITEM")) {
                        if(action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.DOWNLOAD")) {
                            String source =
                                    intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                            boolean overwrite =
                                    intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.OVERWRITE", false);
                            boolean autoplay =
                                    intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY_INTENT");
                            // The result is ignored; outcomes reach listeners through the
                            // broadcasts that downloadFile and the receivers send.
                            downloadFile(source, overwrite, autoplay, autoplayIntent);
                        } else{
                            if(action.equals("com.zensarel.KissFM.Appleton.AudioCache.action.DELETE")) {
                                String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                                deleteCachedFile(source);
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Handles AudioCacheSaver results only for the file named in saverFilename; results for any
     * other file are ignored. Each of the three outcomes clears saverFilename and then starts a
     * queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String src_filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                if(src_filename != null && src_filename.equals(saverFilename)) {
                    // Uses the start time, not the current time. For example, with a save begun at
                    // t=200 and a status change at t=250, lastSaveTime becomes 200, and 250 > 200
                    // keeps the map unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.SAVED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", src_filename)
                    );
                    saverFilename = "";
                    // The queued load waits until the save ends, so the file is not read while it
                    // is being written.
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else{
                if("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String src_filename =
                            intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    if(src_filename != null && src_filename.equals(saverFilename)) {
                        broadcastCancelled(src_filename);
                        saverFilename = "";
                        if(queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else if("com.zensarel.KissFM.Appleton.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String src_filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    if(src_filename != null && src_filename.equals(saverFilename)) {
                        // A save error reaches listeners only as the generic error, without the
                        // file name.
                        broadcastError();
                        saverFilename = "";
                        if(queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED switches the active map to the loaded one.
     * A MERGE_AND_DELETE load folds the loaded file's map into the current one and then removes
     * that file and its registry entry. Cancel, not-found and error results end the in-flight load
     * and report it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // Merge the loaded map into the current cache, then drop its file
                        boolean loaded = false;
                        // Skipped when the loaded file is the active file or has no registered
                        // map. In that case loaded stays false and no LOADED broadcast is sent.
                        if(filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap nextCache = getCacheMap(filename);
                            if(nextCache != null) {
                                if(nextCache != null) {
                                    nextCache.deleteListener = cacheListener;
                                    nextCache.statusListener = statusListener;
                                    // The current items are merged into the loaded map. That map
                                    // then becomes active and is registered under currentFilename,
                                    // so the active name points at the merged result.
                                    if(nextCache != cache && cache != null) {
                                        nextCache.mergeFrom(cache);
                                    }
                                    cache = nextCache;
                                    putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // delete result is ignored.
                                File load_file = getFileStreamPath(filename);
                                final String path = load_file.getAbsolutePath();
                                if(load_file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    })).execute(new String[]{path});
                                }
                                // The merged file is recorded as not found and dropped from the
                                // registry, so getCacheMap no longer returns it under its old
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if(loaded) {
                            // Marks the merge as a change, so the next saveIfChanged writes the
                            // merged map to currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else{
                        // A plain load is applied only while it is still for the current file.
                        // Results for a file switched away from are dropped, and the loader is
                        // freed for that name either way.
                        if(filename != null && filename.equals(currentFilename)) {
                            // merge is true, so items added to the active map while the load ran
                            // are merged into the loaded map.
                            switchToCache(filename, true);
                            if(filename != null && filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        } else if(filename != null && filename.equals(loaderFilename)) {
                            loaderFilename = "";
                        }
                    }
                }
            } else{
                if("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Only a cancel for the load in flight is broadcast and clears the guard.
                    String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    if(filename != null && filename.equals(loaderFilename)) {
                        broadcastCancelled(filename);
                        loaderFilename = "";
                    }
                } else if("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    boolean merge_and_delete =
                            intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.MERGE_AND_DELETE", false);
                    // A file that is missing during a merge-and-delete is only recorded in
                    // preferences; no error is broadcast for it.
                    if(merge_and_delete) {
                        markNotFound(AudioCacheService.this, filename);
                    } else{
                        // A plain load of a missing file is reported as a generic error, and the
                        // load guard is cleared.
                        if(filename != null && filename.equals(loaderFilename)) {
                            broadcastError();
                            loaderFilename = "";
                        }
                    }
                } else if("com.zensarel.KissFM.Appleton.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FILENAME");
                    boolean merge_and_delete =
                            intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.MERGE_AND_DELETE", false);
                    // Errors from merge-and-delete loads are dropped without a broadcast.
                    if(!merge_and_delete) {
                        if(filename != null && filename.equals(loaderFilename)) {
                            broadcastError();
                            loaderFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is relevant when its cache-file tag equals
     * currentFilename. Results for other files are still applied when the active map holds the
     * source. Counted outcomes remove the source from pendingDownloads and lower activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.AUDIO_CACHE_FILENAME");
            boolean relevant = filename != null && filename.equals(currentFilename);
            if("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                // Adding the source to pendingDownloads makes its later DOWNLOADED, CANCELLED or
                // ERROR count down activeDownloads, even when the download was started elsewhere.
                if(source != null && source.length() > 0 && (relevant || cache.hasItem(source))) {
                    String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH");
                    cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(source);
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.DOWNLOADING");
                    progressIntent.addCategory("android.intent.category.DEFAULT");
                    progressIntent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", source);
                    progressIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Written as a separate if rather than else-if; the actions differ, so at most one of
            // the two branches runs.
            if("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                if(source != null && source.length() > 0) {
                    if(relevant || cache.hasItem(source)) {
                        String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH");
                        // The saved flag is set before the DOWNLOADED status, so the status change
                        // broadcast already shows the item as saved.
                        cache.setSaved(source, true);
                        cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", false);
                        if(autoPlay) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY_INTENT");
                            if(playIntent != null) {
                                try {
                                    // Starts playback through the caller's PendingIntent. If that
                                    // intent has been cancelled, nothing happens.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the source is removed from the set, because isPending
                        // would return false afterwards.
                        boolean countsAsActive = relevant || isPending(source);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, path);
                        if(countsAsActive) {
                            --activeDownloads;
                            // The last active download ends here: unsaved changes are saved, and
                            // stopForeground(true) also removes the notification.
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even after the branch above when the active map also holds the source,
                    // so the result is applied to the map the download was tagged with as well.
                    if(!relevant) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && source != null && !source.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.zensarel.KissFM.Appleton.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All of the downloader's extras, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied before KEY and PATH are added.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zensarel.KissFM.Appleton.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra("com.zensarel.KissFM.Appleton.extra.KEY", source);
                            updateIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else{
                // PROGRESS updates only the notification; item progress in the map is not changed
                // here.
                if("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                    if(source != null && source.length() > 0) {
                        if(relevant || cache.hasItem(source)) {
                            long progress_bytes = intent
                                    .getLongExtra("com.zensarel.KissFM.Appleton.extra.PROGRESS_BYTES", 0L);
                            long total_bytes =
                                    intent.getLongExtra("com.zensarel.KissFM.Appleton.extra.TOTAL_BYTES", 0L);
                            String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH");
                            String displayName = "";
                            if(path != null) {
                                displayName = path;
                                // Keeps the text after the last '/', or after the last '\' if
                                // there is no '/'. For example, "/cache/a1.mp3" becomes "a1.mp3".
                                // A path with no separator is shown whole.
                                int separatorIndex = displayName.lastIndexOf('/');
                                if(separatorIndex < 0) {
                                    separatorIndex = displayName.lastIndexOf('\\');
                                }
                                if(separatorIndex >= 0) {
                                    displayName = displayName.substring(separatorIndex + 1);
                                }
                            }
                            // The byte counts are narrowed with an int cast, which keeps only the
                            // low 32 bits of values beyond the int range.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int) total_bytes, (int) progress_bytes, false)
                                    .build();
                            // Posted under the same id as startForeground, so the foreground
                            // notification is updated in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else{
                    if("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        final String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                        if(source != null && source.length() > 0) {
                            // A cancelled download gets the CANCELLED status but no AudioCache
                            // broadcast; listeners see it only as a STATUS_CHANGE.
                            if((relevant || cache.hasItem(source))) {
                                cache.setStatus(source, CacheItem.CacheStatus.CANCELLED);
                                if(relevant || isPending(source)) {
                                    if(pendingDownloads != null) {
                                        pendingDownloads.remove(source);
                                        if(pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    --activeDownloads;
                                    if(activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else if("com.zensarel.KissFM.Appleton.FileDownloader.broadcast.ERROR".equals(action)) {
                        final String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI");
                        if(source != null && source.length() > 0) {
                            if(relevant || cache.hasItem(source)) {
                                cache.setStatus(source, CacheItem.CacheStatus.ERROR);
                                String errorMessage = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.ERROR_MESSAGE");
                                // The downloader's message is passed on when it is not empty;
                                // otherwise listeners get the generic error.
                                if(errorMessage != null && errorMessage.length() > 0) {
                                    broadcastManager.sendBroadcast(new Intent()
                                            .setAction("com.zensarel.KissFM.Appleton.AudioCache.broadcast.ERROR")
                                            .addCategory("android.intent.category.DEFAULT")
                                            .putExtra("com.zensarel.KissFM.Appleton.extra.FILE", source)
                                            .putExtra("com.zensarel.KissFM.Appleton.extra.ERROR_MESSAGE", errorMessage)
                                    );
                                } else{
                                    broadcastError();
                                }
                                // Counted the same way as a completed download, so a failed
                                // download also releases its share of the foreground notification.
                                boolean countsAsActive = relevant || isPending(source);
                                if(countsAsActive) {
                                    if(pendingDownloads != null) {
                                        pendingDownloads.remove(source);
                                        if(pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    --activeDownloads;
                                    if(activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a non-active cache
     * file. SAVED can start autoplay and sends a DOWNLOADED broadcast. Every outcome for a pending
     * source removes it and counts it down; sources that are not pending leave the counter
     * unchanged.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String source = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.KEY");
                if(source != null && source.length() > 0) {
                    String path = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY_INTENT");
                        if(playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is sent whether or not the source is pending; only pending
                    // sources lower activeDownloads.
                    if(isPending(source)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, path);
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else{
                        // This download was not tracked here, so only listeners are told; the
                        // counter and the notification stay as they are.
                        broadcastDownloaded(source, path);
                    }
                }
            } else{
                if("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String src = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.KEY");
                    if(src != null && src.length() > 0) {
                        // A cancel from the updater sends no broadcast; it only releases a pending
                        // source and its count.
                        if(isPending(src)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(src);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else if("com.zensarel.KissFM.Appleton.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String src = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.KEY");
                    if(src != null && src.length() > 0) {
                        // Updater errors are handled like cancels: no broadcast, only the pending
                        // entry and the counter change.
                        if(isPending(src)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(src);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
