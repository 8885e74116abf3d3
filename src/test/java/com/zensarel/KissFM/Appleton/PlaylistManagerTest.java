/*
 * Exercises the playlist manager service through its intents and through the screen's lifecycle:
 * loading, expanding, saving, refreshing and cancelling, with the broadcast and stored status each
 * leaves. Each step goes through expect, which clears heard, starts the intent and waits through
 * host.await until the named broadcasts arrive, then compares them exactly. The manager's current
 * playlist is static and is reset to null before each test. The screen and the manager share the
 * saved file Radio236352_playlist.json, whose timestamp decides whether it is loaded or treated as
 * stale and expanded again from the string arrays.
 */
package com.zensarel.KissFM.Appleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Start of every action and broadcast name, e.g. PREFIX + "action.LOAD" or PREFIX +
     * "broadcast.ERROR".
     */
    private static final String PREFIX = Radio236352_PlaylistManager.getIntentPrefix();
    private static final String EXTRA = "com.zensarel.KissFM.Appleton.PlaylistManager.extra.";
    private static final String FILE = "Radio236352_playlist.json";
    /**
     * One day in milliseconds, 86,400,000; a saved file two days old counts as stale in the first
     * test.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /** The manager's broadcasts: the action's last part, then the STATUS extra if any. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips PREFIX and the 10 characters of "broadcast.", so PLAYLIST_NOT_LOADED with
                // STATUS STALE is heard as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        // Integer.MAX_VALUE as length keeps the stations from ending while a test runs.
        Host.playable("http://localhost:8000/stream", Integer.MAX_VALUE);
        Host.playable("http://localhost:8001/stream", Integer.MAX_VALUE);
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Radio236352_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void screenLoadsSavedPlaylistRefreshesItAndExpandsAStaleOne() throws Exception {
        // With no saved file, the first screen shows the array titles and its menu has no refresh
        // item.
        ActivityController<Radio236352> first = Robolectric.buildActivity(Radio236352.class).setup();
        assertEquals(Arrays.asList("Station One", "Station Two"), titles(first.get()));
        assertNull(refreshItem(first.get()));
        first.pause().stop().destroy();

        Radio236352_PlaylistManager.setCurrentPlaylist(template());
        // Expanding with FILE both expands and writes the saved file, in that order.
        expect(expand(FILE), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Stamping the file with the current time keeps it fresh, and the renamed first title
        // shows whether the next screen read the file.
        rewrite(System.currentTimeMillis());
        ActivityController<Radio236352> second = Robolectric.buildActivity(Radio236352.class).setup();
        // A fresh file is loaded rather than expanded, then saved again.
        expect(null, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Saved One", "Station Two"), titles(second.get()));

        MenuItem refresh = refreshItem(second.get());
        second.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the item shows a ProgressBar; the bar is cleared once the
        // expanded playlist is saved.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        expect(null, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertNull(refresh.getActionView());
        // Refreshing rebuilds from the arrays, so Saved One gives way to Station One again.
        assertEquals(Arrays.asList("Station One", "Station Two"), titles(second.get()));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Radio236352.class.getName(), json().getString("ownerClass"));

        // Stopping saves; restarting loads the file and saves; destroying after a stop saves once
        // more.
        second.pause().stop();
        expect(null, "PLAYLIST_SAVED");
        second.restart();
        expect(null, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        second.pause().stop().destroy();
        expect(null, "PLAYLIST_SAVED");

        // Two days old is more than DAY, so the screen reports STALE, expands afresh and saves.
        long stale = System.currentTimeMillis() - 2 * DAY;
        rewrite(stale);
        ActivityController<Radio236352> third = Robolectric.buildActivity(Radio236352.class).setup();
        expect(null, "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Station One", "Station Two"), titles(third.get()));
        // The save rewrote the timestamp, now later than stale plus one day.
        assertTrue(json().getLong("timestamp") > stale + DAY);
    }

    @Test
    public void managerExpandsSavesAndLoadsByIntent() {
        Radio236352_PlaylistManager.setCurrentPlaylist(template());
        // The service gets its own template, a different object from the manager's.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(template());
        // Without a file name nothing is saved, so PLAYLIST_EXPANDED is the only broadcast.
        expect(expand(null), "PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals(2, Radio236352_PlaylistManager.getCurrentPlaylist().size());
        // After expanding, the service holds the very playlist the manager built.
        assertSame(Radio236352_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        expect(intent("SAVE", "saved.json"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist leaves the load below as the only source of its items.
        Radio236352_PlaylistManager.setCurrentPlaylist(null);
        expect(intent("LOAD", "saved.json"), "PLAYLIST_LOADED");
        // A playlist just loaded from a file reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Station Two", Radio236352_PlaylistManager.getCurrentPlaylist().itemAt(1).title);
    }

    @Test
    public void managerReportsMissingEmptyAndDamagedFilesAndNothingToExpandOrSave() throws Exception {
        // A missing file is reported with PLAYLIST_NOT_LOADED and NOT_FOUND, not with the ERROR
        // broadcast.
        expect(intent("LOAD", "missing.json"), "PLAYLIST_NOT_LOADED NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        expect(intent("LOAD", ""), "ERROR ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // JSON text that is cut off inside the items array.
        Files.write(app.getFileStreamPath("damaged.json").toPath(), "{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        // A damaged file is also PLAYLIST_NOT_LOADED, but with ERROR_LOADING.
        expect(intent("LOAD", "damaged.json"), "PLAYLIST_NOT_LOADED ERROR_LOADING");
        // With no current playlist there is nothing to expand or save, and each attempt gives the
        // ERROR broadcast.
        expect(expand(null), "ERROR ERROR_EXPANDING");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        expect(intent("SAVE", "saved.json"), "ERROR ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsALoadInProgress() throws Exception {
        // A pipe holds the load in progress until the test opens its other end.
        final File pipe = app.getFileStreamPath("slow.json");
        // mkfifo needs the files directory to exist and must exit with 0, so this test needs a
        // system that has that command.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for reading blocks until a writer opens it, so this load stays in
        // LOADING.
        app.startService(intent("LOAD", "slow.json"));
        host.await("the load to start", () -> status() == PlaylistStatus.LOADING);
        // CANCEL carries no file name and is sent while the load is still blocked.
        app.startService(intent("CANCEL", null));
        host.pump();
        // Opening the pipe for writing and writing one byte releases the blocked reader, which
        // then meets the cancel.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(' ');
            }
            catch (Exception ignored) {
            }
        });
        // A daemon, since opening a FIFO for writing can itself block, and that thread must not
        // keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        expect(null, "ERROR CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    /** Sends the intent, if any, and waits for exactly these broadcasts. */
    private void expect(Intent intent, String... broadcasts) {
        // Cleared first, so only broadcasts caused by this call are compared.
        heard.clear();
        if (intent != null) app.startService(intent);
        // Waits for at least as many broadcasts as expected; the pump and the exact comparison
        // after it make an extra or different one fail.
        host.await(Arrays.toString(broadcasts), () -> heard.size() >= broadcasts.length);
        host.pump();
        assertEquals(Arrays.asList(broadcasts), heard);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio236352_PlaylistManager.class);
        // Only actions that take a file name get the FILENAME extra; CANCEL passes null.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** EXPAND as the screen's expandPlaylist sends it, saving when given a file name. */
    private Intent expand(String filename) {
        Intent intent = intent("EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio236352_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio236352_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio236352_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio236352_track_types);
        // Saving follows only when a file name was given, so expand(null) yields PLAYLIST_EXPANDED
        // alone.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        return intent;
    }

    /** The screen's playlist by key and id, without items: the manager expands it from the arrays. */
    private static Playlist template() {
        Playlist template = new Playlist();
        template.key = "Radio236352/radio_playlist_816225_531981_236352";
        template.playlistId = "radio_playlist_816225_531981_236352";
        return template;
    }

    private PlaylistStatus status() {
        // The status the manager stored, read back through the application context.
        return Radio236352_PlaylistManager.readStatus(app);
    }

    private JSONObject json() throws Exception {
        // Parses the saved playlist file, read as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    /** Dates the saved playlist and renames its first station, to tell it from the arrays. */
    private void rewrite(long timestamp) throws Exception {
        JSONObject json = json().put("timestamp", timestamp);
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved One");
        Files.write(app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
    }

    private static List<String> titles(Radio236352 activity) {
        // Titles in list order, taken from the adapter's playlist.
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.itemAt(i).title);
        }
        return titles;
    }

    private static MenuItem refreshItem(Radio236352 activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Inflates the activity's options menu into a RoboMenu; findItem returns null when the
        // menu has no refresh entry.
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }
}
