/*
 * Drives AudioCacheService under Robolectric. A local HTTP server answers the downloads, Host
 * creates, starts and ends the services and pumps their intents, and a local receiver collects
 * every cache broadcast into heard. Each test sends intents the way the screen does and then waits
 * through Host.await for a status, a file or a broadcast. Static cache maps and the broadcast
 * manager are reset for each test, so every test starts as a new process would.
 */
package com.zensarel.KissFM.Appleton;

import static com.zensarel.KissFM.Appleton.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * CACHE is the file the service ends up on when the screen binds it, and SCREEN_CACHE is the
     * screen's own file, which gets merged into it.
     */
    private static final String P = "com.zensarel.KissFM.Appleton.", E = P + "extra.", CACHE = "audio_cache.dat", SCREEN_CACHE = "Radio236352_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in arrival order; it is never emptied on its own, so tests clear
     * it before waiting again for an action already heard.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds back the second half of each /slow response; tearDown releases it so no server thread
     * is left waiting.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Made before the receiver is registered, because the Host constructor drops the
        // LocalBroadcastManager instance; a receiver registered earlier would be lost.
        host = new Host();
        // A new process: no cache maps left by earlier tests' services
        for (String name : new String[]{CACHE, SCREEN_CACHE, "other.dat"}) AudioCacheService.putCacheMap(name, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a /slow answer held on the latch does not block other
        // downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // /page paths answer text/html, which the service reports as an ERROR; every other
            // path answers audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /slow path declares 20000 bytes but sends 10000 and flushes, then waits up to 10 s
            // for slowRest; if the wait times out, the body stays short.
            exchange.sendResponseHeaders(200, slow ? 20000 : 10000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (slow && slowRest.await(10, TimeUnit.SECONDS)) out.write(new byte[10000]);
            }
            catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Hears the saver's SAVED and the five AudioCache answers; with CATEGORY_DEFAULT in the
        // filter, broadcasts sent with that category still match.
        IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRest.countDown();
        host.destroy(AudioCacheService.class);
        server.stop(0);
    }

    /** Waits for a broadcast with this action (an AudioCache one unless it names its sender); the last one heard. */
    private Intent awaitHeard(String action) {
        // "DOWNLOADED" becomes P + "AudioCache.broadcast.DOWNLOADED", while
        // "AudioCacheSaver.broadcast.SAVED" contains a dot and is only prefixed with P.
        String name = P + (action.contains(".") ? action : "AudioCache.broadcast." + action);
        Intent[] last = new Intent[1];
        // Takes the last match in heard, so a broadcast from earlier in the test satisfies it at
        // once.
        host.await(action, () -> {
            for (Intent intent : heard) if (intent.getAction().equals(name)) last[0] = intent;
            return last[0] != null;
        });
        return last[0];
    }

    private void send(String action, String extra, String value, boolean onlyIfChanged) {
        // An explicit intent for the cache service; ONLY_IF_CHANGED is always put, false unless a
        // caller passes true.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(E + extra, value).putExtra(E + "ONLY_IF_CHANGED", onlyIfChanged));
    }

    private void download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri, false);
    }

    /** Opens the screen, which binds the cache service, and waits until that has read the cache files. */
    private ActivityController<Radio236352> openScreen() {
        ActivityController<Radio236352> screen = Robolectric.buildActivity(Radio236352.class).setup();
        // setup only creates the screen; the host's pump inside await delivers the service's start
        // intents until this preference flag is written.
        host.await("cache files read", () -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + SCREEN_CACHE, false));
        return screen;
    }

    @Test
    public void screenBindingSwitchesMergesScreenCacheAndSyncsStatuses() throws Exception {
        String one = "http://localhost:8000/stream", two = "http://localhost:8001/stream";
        // createNewFile must return true, so the file did not exist before; only entry one points
        // at a real file.
        File kept = new File(app.getExternalFilesDir(null), "one.mp3");
        assertTrue(kept.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setSaved(one, true);
        old.setPath(one, kept.getPath());
        old.setSaved(two, true);
        // Entry two points at a file that is never made and claims PLAYING; the sync is expected
        // to turn that into STOPPED and not cached.
        old.setPath(two, kept.getPath() + ".gone");
        old.setStatus(two, PLAYING);
        AudioCacheMap.writeFile(app, SCREEN_CACHE, old);

        ActivityController<Radio236352> screen = openScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CACHE, service.currentFilename);
        assertSame(service.cache, AudioCacheService.getCacheMap(CACHE));
        assertTrue(service.hasItem(one) && service.hasItem(two));
        // The screen's file is removed once its entries are in the service's shared map.
        host.await("merged file deleted", () -> !app.getFileStreamPath(SCREEN_CACHE).exists());
        // Back on the screen, CacheSyncTask reconciles the merged entries
        screen.stop().restart();
        host.await("statuses reconciled", () -> service.getItem(two).status == STOPPED);
        assertFalse(service.isItemCached(two));
        assertTrue(service.isItemCached(one));
    }

    @Test
    public void downloadStoresFileWritesCacheAndAnswersAlreadyInCache() throws Exception {
        openScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        download(song);
        String path = awaitHeard("DOWNLOADED").getStringExtra(E + "TO_PATH");
        File file = new File(service.getCachePath(song));
        assertEquals(file.getPath(), path);
        assertEquals(service.cache.getCacheDir(), file.getParent());
        // The server sent 10000 bytes for this path, so the whole body was stored.
        assertEquals(10000, file.length());
        assertTrue(service.isItemCached(song));
        assertEquals(DOWNLOADED, service.getItem(song).status);
        awaitHeard("SAVED");
        // After SAVED, the file on disk carries the same path the broadcast gave.
        assertEquals(file.getPath(), AudioCacheMap.readFile(app, CACHE).getCachePath(song));

        download(song);
        assertEquals(file.getPath(), awaitHeard("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // That answer leaves no download to wait for: the next download still saves the cache
        heard.clear();
        download(base + "/next.mp3");
        awaitHeard("SAVED");
        assertTrue(AudioCacheMap.readFile(app, CACHE).isItemCached(base + "/next.mp3"));
    }

    @Test
    public void htmlAnswerIsAnErrorAndCancelEndsADownload() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = base + "/page.mp3", slow = base + "/slow.mp3";
        download(page);
        // No screen is opened here; the service made by host.service handles the intents on its
        // own.
        host.await("ERROR", () -> service.getItem(page).status == ERROR);
        Intent error = awaitHeard("ERROR");
        assertEquals(page, error.getStringExtra(E + "FILE"));
        assertTrue(error.getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        // Nothing is left at the cache path after an HTML answer.
        assertFalse(new File(service.getCachePath(page)).exists());

        download(slow);
        // DOWNLOADING is reached once the first 10000 bytes arrive; the server is then held on
        // slowRest.
        host.await("DOWNLOADING", () -> service.getItem(slow).status == DOWNLOADING);
        // As the screen's MENU_GROUP_CACHE_STOP sends it
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(E + "FROM_URI", slow)
                .putExtra(E + "TIMESTAMP", System.currentTimeMillis()).putExtra(E + "AUDIO_CACHE_FILENAME", service.currentFilename));
        // Delivers the cancel to FileDownloader before the rest of the body is released.
        host.pump();
        // The remaining bytes now flow, but the status must still end as CANCELLED, with no .part
        // file left.
        slowRest.countDown();
        host.await("CANCELLED", () -> service.getItem(slow).status == CANCELLED);
        assertFalse(new File(service.getCachePath(slow) + ".part").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        openScreen();
        AudioCacheService first = host.service(AudioCacheService.class);
        String slow = base + "/slow.mp3";
        download(slow);
        host.await("DOWNLOADING", () -> first.getItem(slow).status == DOWNLOADING);
        // The service that started it ends, saving its cache; a new one, on no cache file yet, hears the result
        host.destroy(AudioCacheService.class);
        AudioCacheService next = host.service(AudioCacheService.class);
        // The saver's SAVED shows that the first service's cache, with this entry still
        // DOWNLOADING, was written before the download finishes.
        awaitHeard("AudioCacheSaver.broadcast.SAVED");
        slowRest.countDown();
        awaitHeard("DOWNLOADED");
        AudioCacheMap recorded = AudioCacheMap.readFile(app, CACHE);
        assertTrue(recorded.isItemCached(slow));
        assertEquals(DOWNLOADED, recorded.getStatus(slow));
        // 20000 bytes means both halves of the slow response were stored.
        assertEquals(20000, new File(recorded.getCachePath(slow)).length());
        // The new instance's map is not on CACHE, so the result reached only the file.
        assertFalse(next.hasItem(slow));
    }

    @Test
    public void deleteRemovesCachedFileAndBroadcastsDeleted() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        download(song);
        awaitHeard("DOWNLOADED");
        File file = new File(service.getCachePath(song));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", song, false);
        assertEquals(song, awaitHeard("DELETED").getStringExtra(E + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(song));
        // Deleting keeps the entry in the map but sets it back to READY.
        assertEquals(READY, service.getItem(song).status);
    }

    @Test
    public void savedCacheComesBackInANewServiceInstance() throws Exception {
        AudioCacheService first = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        download(song);
        awaitHeard("DOWNLOADED");
        String path = first.getCachePath(song);
        // The download changed the map, so this ONLY_IF_CHANGED save does write.
        send("SAVE_CACHE", "FILENAME", CACHE, true);
        awaitHeard("SAVED");
        // Unchanged since: an ONLY_IF_CHANGED save is skipped (the forced save after it comes later)
        heard.clear();
        send("SAVE_CACHE", "FILENAME", "other.dat", true);
        send("SAVE_CACHE", "FILENAME", CACHE, false);
        awaitHeard("SAVED");
        // The skipped save never created other.dat.
        assertFalse(app.getFileStreamPath("other.dat").exists());

        // A change made, as the screen makes it, after the saver wrote but before its answer came
        heard.clear();
        first.saveCache(CACHE);
        // Takes the saver's start intent off the queue and runs it by hand, so the host's pump
        // never delivers it.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        while (!shadowOf(saver).isStoppedBySelf()) Thread.sleep(10);
        first.setItemStatus(song, PLAYING);
        awaitHeard("SAVED");
        heard.clear();
        send("SAVE_CACHE", "FILENAME", CACHE, true);
        awaitHeard("SAVED");
        // The later ONLY_IF_CHANGED save still wrote, so the change made after the saver's write
        // counted as a change.
        assertEquals(PLAYING, AudioCacheMap.readFile(app, CACHE).getStatus(song));

        // A restart: the process and its maps are gone, the saved file stays
        host.destroy(AudioCacheService.class);
        // Clears the static map as a new process would have none; only the file written above
        // remains.
        AudioCacheService.putCacheMap(CACHE, null);
        host = new Host();
        AudioCacheService next = host.service(AudioCacheService.class);
        send("LOAD_CACHE", "FILENAME", CACHE, false);
        host.await("LOADED", () -> AudioCacheService.getCacheMap(CACHE) != null);
        // Loading a file that is not the service's current one fills the static map but not this
        // instance.
        assertFalse(next.hasItem(song));
        // That file is not the current one: a second load of it runs too
        AudioCacheService.putCacheMap(CACHE, null);
        send("LOAD_CACHE", "FILENAME", CACHE, false);
        host.await("LOADED again", () -> AudioCacheService.getCacheMap(CACHE) != null);
        // The screen binds the new instance to that cache: the entries are there, with no other load
        Robolectric.buildActivity(Radio236352.class).setup();
        assertTrue(next.isItemCached(song));
        assertEquals(path, next.getCachePath(song));
        assertEquals(PLAYING, next.getItem(song).status);
    }
}
