/*
 * Starts ShoutcastStandIn with 8000 and 8001, the ports in the two station URLs, then registers
 * those URLs with Host before building the screen so it can play them. After a pump and three
 * seconds of clock, it prints the action bar title, each station with the current one marked, and
 * the now-playing title and time.
 */
package com.zensarel.KissFM.Appleton;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import shoutcast.ShoutcastStandIn;

/**
 * The start: launches the screen under Robolectric, the app's host, with the stations' Shoutcast
 * stand-ins running, and prints what it shows. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShoutcastStandIn.start(8000, 128, "Morning Song", 100);
        ShoutcastStandIn.start(8001, 64, "Evening Talk", 50);
        Host host = new Host();
        for (String url : new String[]{"http://localhost:8000/stream", "http://localhost:8001/stream"}) {
            // Integer.MAX_VALUE keeps either station from ending during the three-second idle.
            Host.playable(url, Integer.MAX_VALUE);
        }
        Radio236352 activity = Robolectric.buildActivity(Radio236352.class).setup().get();
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.itemAt(i);
            // " > " marks the playlist's current index, and the other rows are indented to line up
            // with it.
            System.out.println((i == playlist.currentIndex() ? " > " : "   ") + item.title + " - " + item.description);
        }
        // The title and time label as they stand after the idle.
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText());
    }
}
