/*
 * Drives the radio screen and its audio service together under Robolectric, checking what the
 * service broadcasts and what the screen shows. It covers launch, reopening from the notification,
 * pause, stop, stepping between stations, shuffle and repeat choices, track ends and playback
 * errors. setUp registers both station URLs with Host, and each test then launches the screen and
 * acts through click, menu or idle. Each of these helpers ends with host.pump() before the test
 * asserts. The heard list records STATE_CHANGED and ERROR broadcasts in arrival order, so many
 * assertions compare whole sequences, while idle advances the main looper clock to check the time
 * label to the second.
 */
package com.zensarel.KissFM.Appleton;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zensarel.KissFM.Appleton.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Station URLs; setUp registers both as playable, and the error test attaches failures to them
     * by the same strings.
     */
    private static final String ONE = "http://localhost:8000/stream", TWO = "http://localhost:8001/stream";
    /**
     * Prefixes that the service's extra keys and broadcast actions are built from, e.g. BROADCAST
     * + "STATE_CHANGED".
     */
    private static final String EXTRA = "com.zensarel.KissFM.Appleton.extra.", BROADCAST = "com.zensarel.KissFM.Appleton.broadcast.";
    private Application app;
    private Host host;
    /**
     * The screen from the latest launch; click, menu, text and shown act on this one.
     */
    private Radio236352 screen;
    // The service's STATE_CHANGED states and ERROR messages, in order
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        // Each station gets a length of 60000 ms, far beyond the few seconds any test idles; the
        // repeat test re-registers both with 2000.
        Host.playable(ONE, 60000);
        Host.playable(TWO, 60000);
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // With CATEGORY_DEFAULT added, the filter also matches broadcasts that carry that
        // category; an intent whose category the filter lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A state change carries STATE and an error carries ERROR_MESSAGE instead, so one
                // list records both in the order they arrived.
                heard.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void freshLaunchPlaysStationOneAndTheTimeTicks() {
        // A launch with a null intent is expected to start the first station, giving exactly
        // Preparing then Playing.
        launch(null);
        assertEquals(asList("Preparing", "Playing"), heard);
        assertEquals("Station One", text(R.id.track_title));
        assertEquals(VISIBLE, shown(R.id.pause));
        assertEquals(GONE, shown(R.id.play));
        // 3500 ms of playback reads 0:03, so the label shows whole seconds only.
        idle(3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void notificationReopensTheScreenWithoutRestartAndAutoPlayTrackStartsThatStation() {
        launch(null);
        // The foreground notification's content intent is a PendingIntent; its saved Intent is
        // what a tap on the notification would deliver.
        Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio236352.class.getName(), open.getComponent().getClassName());
        // Relaunching with that intent adds no broadcasts, so the station keeps playing instead of
        // being prepared again.
        launch(open);
        assertEquals(asList("Preparing", "Playing"), heard);
        assertEquals("Station One", text(R.id.track_title));
        assertEquals(VISIBLE, shown(R.id.pause));
        // AutoPlayTrack is a zero-based index, so 1 selects the second station and adds a second
        // Preparing, Playing pair.
        launch(new Intent(app, Radio236352.class).putExtra("AutoPlayTrack", 1));
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing"), heard);
        assertEquals("Station Two", service().getCurrentItem().title);
        assertEquals("Station Two", text(R.id.track_title));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
        launch(null);
        idle(2000);
        // Pausing after 2000 ms leaves the label frozen at 0:02.
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service().getState());
        assertEquals(VISIBLE, shown(R.id.play));
        assertEquals(GONE, shown(R.id.pause));
        assertEquals("0:02", text(R.id.time_current));
        // While paused the label blinks: hidden 500 ms after the pause, visible again 500 ms
        // later.
        idle(500);
        assertEquals(INVISIBLE, shown(R.id.time_current));
        idle(500);
        assertEquals(VISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertEquals(VISIBLE, shown(R.id.pause));
        // Resuming continues from the paused position, so one more second reads 0:03 with the
        // label shown.
        idle(1000);
        assertEquals(VISIBLE, shown(R.id.time_current));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void stopFromButtonAndMenuGivesStoppedAndZeroTime() {
        launch(null);
        idle(2000);
        // Both stop paths are checked: the button here, and the menu entry after playback has run
        // for two more seconds.
        click(R.id.stop);
        assertStopped();
        click(R.id.play);
        idle(2000);
        assertEquals(PlayerState.Playing, service().getState());
        menu(R.id.stop);
        assertStopped();
    }

    @Test
    public void nextAndPrevMoveTheServiceToTheNeighbouringStation() {
        launch(null);
        // With no other playlist in the service, next and prev move the service itself, and the
        // title follows it.
        click(R.id.next);
        assertEquals("Station Two", service().getCurrentItem().title);
        assertEquals("Station Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Station One", service().getCurrentItem().title);
        assertEquals("Station One", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevMoveOnlyTheListBesideAnotherPlaylistAndToastWithoutOne() throws IOException {
        // The service now plays another playlist, so the steps below are expected to move only the
        // screen's list.
        Playlist other = otherPlaylistPlaying();
        launch(new Intent(app, Radio236352.class).putExtra("fromNotification", true));
        click(R.id.next);
        // Index 1 after next and 0 after prev.
        assertEquals(1, screenPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(0, screenPlaylist().currentIndex());
        // The service still holds the other playlist, and heard has only the pair from its start,
        // so neither the launch nor the steps prepared anything.
        assertEquals(other, service().getPlaylist());
        assertEquals(asList("Preparing", "Playing"), heard);

        // A saved playlist is still loading: the screen has none yet
        assertTrue(app.getFileStreamPath("Radio236352_playlist.json").createNewFile());
        // createNewFile above is true only if the file did not exist yet; this screen is built
        // directly, with no pump before the clicks.
        screen = Robolectric.buildActivity(Radio236352.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        // Each of the two clicks shows one toast, both with the same text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChoicesReachBothPlaylistsAndPreferencesWithToast() {
        Playlist other = otherPlaylistPlaying();
        launch(new Intent(app, Radio236352.class).putExtra("fromNotification", true));
        // From SEQUENTIAL OFF the shuffle indicator switches the order to SHUFFLE, and the other
        // playlist and the preferences follow.
        click(R.id.indicator_shuffle);
        assertModes(other, "SHUFFLE OFF", "Shuffle is on");
        // The menu choice changes the mode, yet the latest toast text is still the indicator's.
        menu(R.id.shuffle_mode_off);
        assertModes(other, "SEQUENTIAL OFF", "Shuffle is on");
        menu(R.id.shuffle_mode_on);
        // With shuffle turned on again from the menu, the indicator now turns it off.
        click(R.id.indicator_shuffle);
        assertModes(other, "SEQUENTIAL OFF", "Shuffle is off");
        // Each repeat click steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, leaving the order as
        // it is.
        click(R.id.indicator_repeat);
        assertModes(other, "SEQUENTIAL ONE_TRACK", "Repeating the current song");
        click(R.id.indicator_repeat);
        assertModes(other, "SEQUENTIAL ALL_TRACKS", "Repeating all songs");
        click(R.id.indicator_repeat);
        assertModes(other, "SEQUENTIAL OFF", "Repeat is off");
    }

    @Test
    public void whenAStationEndsRepeatOneReplaysItRepeatOffStopsAtTheLastAndRepeatAllWraps() {
        // 2000 ms stations end inside the idles below: One restarts at 2000 and is about 500 ms in
        // at 2500; with repeat off it ends at 4000 and Two starts; Two ends at 6000 and, being
        // last, stops.
        Host.playable(ONE, 2000);
        Host.playable(TWO, 2000);
        launch(null);
        menu(R.id.repeat_mode_single);
        idle(2500);
        assertPlaying("Station One");
        menu(R.id.repeat_mode_off);
        idle(2000);
        assertPlaying("Station Two");
        idle(2000);
        assertStopped();
        // Play is expected to restart Station Two, so with repeat all its end 2000 ms later wraps
        // to Station One, about 500 ms in.
        click(R.id.play);
        menu(R.id.repeat_mode_all);
        idle(2500);
        assertPlaying("Station One");
    }

    @Test
    public void aStationThatCannotOpenOrFailsBroadcastsErrorShownAsTitle() {
        // Opening ONE throws, so the expected sequence goes from Preparing to Stopped and the
        // error, with no Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("refused"));
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0; the error is
        // scheduled 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), failing);
        launch(null);
        assertEquals(asList("Preparing", "Stopped", "Unable to play Station One"), heard);
        assertEquals("Unable to play Station One", text(R.id.track_title));
        // After the failure the play button is offered again.
        assertEquals(VISIBLE, shown(R.id.play));
        click(R.id.next);
        // 1500 ms passes Station Two's error point at 1000 ms.
        idle(1500);
        assertEquals("Unable to play Station Two", heard.get(heard.size() - 1));
        assertEquals("Unable to play Station Two", text(R.id.track_title));
    }

    private void launch(Intent intent) {
        // Runs the screen through create, start and resume with the given intent, which may be
        // null, then pumps the host before the caller asserts.
        screen = Robolectric.buildActivity(Radio236352.class, intent).setup().get();
        host.pump();
    }

    /** Another screen's playlist, playing in the service. */
    private Playlist otherPlaylistPlaying() {
        // A playlist with its own name and key, separate from the screen's list.
        Playlist other = new Playlist.PlaylistExpander("other", "Radio236352/other").withContext(app).build();
        service().setPlaylist(other);
        // The service's play action, sent as an explicit intent, starts this playlist; its
        // Preparing, Playing pair lands in heard.
        app.startService(new Intent(service().getPlayAction(), null, app, AudioService.class));
        host.pump();
        return other;
    }

    /** "ORDER REPEAT" of the screen's and the service's playlists and in the preferences. */
    private void assertModes(Playlist other, String modes, String toast) {
        // The screen's preferences; PLAYLIST_MODE has no default, so the check fails until
        // something writes it, while REPEAT_MODE defaults to OFF.
        SharedPreferences prefs = app.getSharedPreferences("com.zensarel.KissFM.Appleton.AudioActivity", 0);
        assertEquals(modes, screenPlaylist().order + " " + screenPlaylist().repeatMode);
        assertEquals(modes, other.order + " " + other.repeatMode);
        assertEquals(modes, prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", "OFF"));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Playing title, started afresh at the last track end (about 500 ms ago). */
    private void assertPlaying(String title) {
        assertEquals(PlayerState.Playing, service().getState());
        assertEquals(title, service().getCurrentItem().title);
        // Under 1000 ms tells a fresh start from a track that simply kept playing.
        assertTrue(service().getPosition() < 1000);
    }

    private void assertStopped() {
        assertEquals(PlayerState.Stopped, service().getState());
        // A stop resets the label to 0:00 and offers play again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(VISIBLE, shown(R.id.play));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time, running the tasks that fall due,
        // such as the time label ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private AudioService service() {
        // The AudioService instance held by Host.
        return host.service(AudioService.class);
    }

    private Playlist screenPlaylist() {
        // The screen's playlist is read from the list's adapter and can differ from the one the
        // service plays.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }
}
