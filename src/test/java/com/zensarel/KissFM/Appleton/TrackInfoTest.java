/*
 * Tests the track-info dialog of the Radio236352 screen under Robolectric, against live HTTP
 * servers on localhost and shadowed media metadata. Each test first serves or saves its stations
 * and then launches the screen, which waits for the expected number of rows. It then long-presses
 * a row, picks "Track info" and reads the dialog that replaces the progress dialog. The helpers
 * share the activity field that launch sets, so launch must run before chooseTrackInfo or
 * trackInfo.
 */
package com.zensarel.KissFM.Appleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import shoutcast.ShoutcastStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private Radio236352 activity;

    @Test
    public void streamInfoShowsTheServersShoutcastStats() throws Exception {
        // Port 8000, 128 kbps, song "Some Song", 100 max listeners; start reuses a server already
        // running on 8000 in this JVM.
        ShoutcastStandIn standIn = ShoutcastStandIn.start(8000, 128, "Some Song", 100);
        Host.playable("http://localhost:8000/stream", Integer.MAX_VALUE);
        try (InputStream listener = new URL("http://localhost:8000/stream").openStream()) {
            // Reading one byte means the stream handler has already counted this connection, so
            // the stats line reads 1,1,1,100,1,128,Some Song.
            listener.read();
            launch(2);
            Dialog info = trackInfo(0);
            // The expected title is the station name and the song from the stats line, with a
            // blank line between them.
            assertEquals("Station One\n\nSome Song", text(info, R.id.title_text));
            // The numbers match the stats line: current 1, unique 1, peak 1, max 100 and bitrate
            // 128.
            assertEquals("Online\nListeners: 1 (unique: 1)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("Hits around the clock", text(info, R.id.description_text));
        }
        finally {
            // stop removes the server from the per-port map and interrupts the streaming thread,
            // so a later start on 8000 begins with fresh counts.
            standIn.stop();
        }
    }

    @Test
    public void pageNotA7HtmlIsKeptAndAskedNoMoreAndACancelledLoadShowsNothing() throws Exception {
        // The latch holds every /7.html answer back, so a load stays in progress until the test
        // releases it.
        CountDownLatch answer = new CountDownLatch(1);
        // Counts the requests for /7.html, to show a station already marked bad is not asked
        // again.
        AtomicInteger asked = new AtomicInteger();
        HttpServer plain = server();
        plain.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                answer.await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        HttpServer missing = server(); // no /7.html: 404
        String plainPath = "http://localhost:" + plain.getAddress().getPort() + "/stream";
        String missingPath = "http://localhost:" + missing.getAddress().getPort() + "/stream";
        Host.playable(plainPath, Integer.MAX_VALUE);
        try {
            save(new String[] {"stream", plainPath, "Plain", "Not Shoutcast"}, new String[] {"stream", missingPath, "Gone", "No stats"});
            launch(2);

            // Cancelling the progress dialog cancels the load: no info, nothing kept
            Dialog progress = chooseTrackInfo(0);
            // The task is read before cancelling so its state can still be checked afterwards.
            TrackInfoLoader task = activity.trackInfoTask;
            progress.cancel();
            host.pump();
            assertTrue(task.isCancelled());
            // Releases the held answer so the cancelled load can run to its end.
            answer.countDown();
            host.await("the cancelled load to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
            // No info dialog followed, and no station was recorded as bad.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertNull(activity.lastBadHtml);

            // A page without the stats line gives title and description only, and records the
            // station's path.
            assertTitleAndDescriptionOnly(trackInfo(0), "Plain", "Not Shoutcast");
            assertEquals(plainPath, activity.lastBadHtml);
            int asks = asked.get();
            // The second request for the same station makes no new /7.html request.
            assertTitleAndDescriptionOnly(trackInfo(0), "Plain", "Not Shoutcast");
            assertEquals(asks, asked.get());

            assertTitleAndDescriptionOnly(trackInfo(1), "Gone", "No stats");
            // A 404 is handled the same way and replaces the recorded path.
            assertEquals(missingPath, activity.lastBadHtml);
        }
        finally {
            // Counting down again releases a handler still waiting if the test failed early;
            // counting down a latch already at zero does nothing.
            answer.countDown();
            plain.stop(0);
            missing.stop(0);
        }
    }

    @Test
    public void fileInfoShowsItsTagsAndUnreadableTracksTitleAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Reading this path throws, so the screen has no tags for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("not audio"));
        Host.playable("/sdcard/song.mp3", 60000);
        save(new String[] {"file", "/sdcard/song.mp3", "Song", "A file"}, new String[] {"file", "/sdcard/broken.mp3", "Broken", "Cannot be read"},
                new String[] {"asset", "missing.mp3", "Asset", "Not packaged"});
        launch(3);

        Dialog info = trackInfo(0);
        assertEquals("Tagged Song", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("First Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // A file has no stats section; text returns null for a hidden view.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A file", text(info, R.id.description_text));

        info.dismiss();
        assertTitleAndDescriptionOnly(trackInfo(1), "Broken", "Cannot be read");
        assertTitleAndDescriptionOnly(trackInfo(2), "Asset", "Not packaged");
    }

    private static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        return server;
    }

    /** Writes the saved playlist the screen loads on launch; each item is type, path, title, description. */
    private static void save(String[]... items) throws IOException {
        // Turns rows into columns: with two items fields is 4 by 2, and fields[1] holds both
        // paths. build takes paths, titles, descriptions, then types.
        String[][] fields = new String[4][items.length];
        for (int i = 0; i < items.length; i++) {
            for (int f = 0; f < 4; f++) fields[f][i] = items[i][f];
        }
        Playlist playlist = new Playlist.PlaylistExpander("radio_playlist_816225_531981_236352", "Radio236352/radio_playlist_816225_531981_236352")
                .build(fields[1], fields[2], fields[3], fields[0]).finish();
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Radio236352_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    private void launch(int rows) {
        // setup runs the activity through its start-up lifecycle.
        activity = Robolectric.buildActivity(Radio236352.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The rows can arrive after setup returns, so the test waits on the child count rather
        // than checking it once.
        host.await("the rows", () -> list.getChildCount() == rows);
    }

    /** Long-presses the row and chooses "Track info" in the context menu the window shows; returns the progress dialog. */
    private Dialog chooseTrackInfo(int row) {
        // performLongClick returns true only if a listener handled the press.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        // The first item of the context menu is clicked, after checking that it is "Track info".
        shadowOf(menu).performItemClick(0);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int row) {
        Dialog progress = chooseTrackInfo(row);
        // The progress dialog is the latest one until the info dialog opens; the info dialog must
        // also be showing.
        host.await("the info dialog", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertTitleAndDescriptionOnly(Dialog info, String title, String description) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        for (int id : new int[] {R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertNull(text(info, id));
        }
        // Closes the dialog so the next row starts from a clean screen.
        info.dismiss();
    }

    /** The text of a section of the dialog, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both GONE and INVISIBLE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
