package com.zensarel.KissFM.Appleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.zensarel.KissFM.Appleton.";
    private static final String CACHE = "audio_cache.dat", SCREEN_CACHE = "Radio236352_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new process: no local receivers and no cache maps left by earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String name : new String[]{CACHE, SCREEN_CACHE, "other.dat"}) AudioCacheService.putCacheMap(name, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (path.startsWith("/slow") && slowBody.await(10, TimeUnit.SECONDS)) out.write(new byte[10000]);
            }
            catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        host = new Host();
    }

    @After
    public void tearDown() {
        slowBody.countDown();
        host.destroy(AudioCacheService.class);
        server.stop(0);
    }

    /** The last broadcast heard with this action (suffix after the package), or null. */
    private Intent heard(String action) {
        Intent last = null;
        for (Intent intent : heard) if (intent.getAction().equals(P + action)) last = intent;
        return last;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : heard) if (intent.getAction().equals(P + action)) count++;
        return count;
    }

    private void send(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
    }

    private void sendCache(String action, String filename, boolean onlyIfChanged) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", filename).putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    /** Opens the screen, which binds the cache service, and waits until it has read the cache files. */
    private ActivityController<Radio236352> openScreen() {
        ActivityController<Radio236352> screen = Robolectric.buildActivity(Radio236352.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", 0);
        host.await("the screen's cache file read", () -> prefs.getBoolean("notfound_" + SCREEN_CACHE, false));
        return screen;
    }

    private static CacheItem.CacheStatus status(AudioCacheService service, String source) {
        return service.getItem(source).status;
    }

    @Test
    public void screenBindingSwitchesMergesScreenCacheAndSyncsStatuses() throws Exception {
        String one = "http://localhost:8000/stream", two = "http://localhost:8001/stream";
        File kept = new File(app.getExternalFilesDir(null), "one.mp3");
        assertTrue(kept.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setSaved(one, true);
        old.setPath(one, kept.getPath());
        old.setSaved(two, true);
        old.setPath(two, kept.getPath() + ".gone");
        old.setStatus(two, CacheItem.CacheStatus.PLAYING);
        AudioCacheMap.writeFile(app, SCREEN_CACHE, old);

        ActivityController<Radio236352> screen = openScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CACHE, service.currentFilename);
        assertSame(service.cache, AudioCacheService.getCacheMap(CACHE));
        assertTrue(service.hasItem(one) && service.hasItem(two));
        host.await("the merged file deleted", () -> !app.getFileStreamPath(SCREEN_CACHE).exists());

        // Back on the screen, CacheSyncTask reconciles the merged entries
        screen.stop().restart();
        host.await("statuses reconciled", () -> status(service, two) == CacheItem.CacheStatus.STOPPED);
        assertFalse(service.isItemCached(two));
        assertTrue(service.isItemCached(one));
    }

    @Test
    public void downloadStoresFileWritesCacheAndAnswersAlreadyInCache() throws Exception {
        openScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        send("DOWNLOAD", song);
        host.await("DOWNLOADED", () -> heard("AudioCache.broadcast.DOWNLOADED") != null);
        File file = new File(service.getCachePath(song));
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(10000, file.length());
        assertTrue(service.isItemCached(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(service, song));
        host.await("cache saved", () -> heard("AudioCache.broadcast.SAVED") != null);
        assertEquals(CACHE, heard("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(file.getPath(), AudioCacheMap.readFile(app, CACHE).getCachePath(song));

        send("DOWNLOAD", song);
        host.pump();
        assertEquals(file.getPath(), heard("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests.get());
        // That answer is no download to wait for: the next download still ends in a cache save
        String next = base + "/next.mp3";
        send("DOWNLOAD", next);
        host.await("cache saved again", () -> count("AudioCache.broadcast.SAVED") == 2);
        assertTrue(AudioCacheMap.readFile(app, CACHE).isItemCached(next));
    }

    @Test
    public void htmlAnswerIsAnErrorAndCancelEndsADownload() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = base + "/page.mp3";
        send("DOWNLOAD", page);
        host.await("ERROR", () -> status(service, page) == CacheItem.CacheStatus.ERROR);
        assertTrue(heard("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(new File(service.getCachePath(page)).exists());

        String slow = base + "/slow.mp3";
        send("DOWNLOAD", slow);
        host.await("DOWNLOADING", () -> status(service, slow) == CacheItem.CacheStatus.DOWNLOADING);
        // As the screen's MENU_GROUP_CACHE_STOP sends it
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", slow).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename));
        host.pump();
        slowBody.countDown();
        host.await("CANCELLED", () -> status(service, slow) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getCachePath(slow)).exists());
        assertFalse(new File(service.getCachePath(slow) + ".part").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        openScreen();
        AudioCacheService first = host.service(AudioCacheService.class);
        String slow = base + "/slow.mp3";
        send("DOWNLOAD", slow);
        host.await("DOWNLOADING", () -> status(first, slow) == CacheItem.CacheStatus.DOWNLOADING);
        // The service that started the download ends (saving its cache); a new one, on no cache file yet, hears the result
        host.destroy(AudioCacheService.class);
        AudioCacheService next = host.service(AudioCacheService.class);
        host.await("cache saved", () -> heard("AudioCacheSaver.broadcast.SAVED") != null);
        slowBody.countDown();
        host.await("DOWNLOADED", () -> heard("AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheMap recorded = AudioCacheMap.readFile(app, CACHE);
        assertTrue(recorded.isItemCached(slow));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getStatus(slow));
        assertEquals(20000, new File(recorded.getCachePath(slow)).length());
        assertFalse(next.hasItem(slow));
    }

    @Test
    public void deleteRemovesCachedFileAndBroadcastsDeleted() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        send("DOWNLOAD", song);
        host.await("DOWNLOADED", () -> heard("AudioCache.broadcast.DOWNLOADED") != null);
        File file = new File(service.getCachePath(song));
        assertTrue(file.exists());

        send("DELETE", song);
        host.await("DELETED", () -> heard("AudioCache.broadcast.DELETED") != null);
        assertEquals(song, heard("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(song));
        assertEquals(CacheItem.CacheStatus.READY, status(service, song));
    }

    @Test
    public void savedCacheComesBackInANewServiceInstance() throws Exception {
        AudioCacheService first = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        send("DOWNLOAD", song);
        host.await("DOWNLOADED", () -> heard("AudioCache.broadcast.DOWNLOADED") != null);
        String path = first.getCachePath(song);
        sendCache("SAVE_CACHE", CACHE, true);
        host.await("SAVED", () -> heard("AudioCache.broadcast.SAVED") != null);
        // Nothing changed since: an ONLY_IF_CHANGED save is skipped (the forced one after it orders the saver)
        sendCache("SAVE_CACHE", "other.dat", true);
        sendCache("SAVE_CACHE", CACHE, false);
        host.await("SAVED again", () -> count("AudioCache.broadcast.SAVED") == 2);
        assertFalse(app.getFileStreamPath("other.dat").exists());

        // A restart: the process and its maps are gone, the saved file stays
        host.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap(CACHE, null);
        host = new Host();
        AudioCacheService next = host.service(AudioCacheService.class);
        assertFalse(next.hasItem(song));
        sendCache("LOAD_CACHE", CACHE, false);
        host.await("LOADED", () -> AudioCacheService.getCacheMap(CACHE) != null);
        Robolectric.buildActivity(Radio236352.class).setup();
        assertTrue(next.isItemCached(song));
        assertEquals(path, next.getCachePath(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(next, song));
    }
}
