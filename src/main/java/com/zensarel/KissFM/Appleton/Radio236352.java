/*
 * Plays a list of radio streams through a bound AudioService, shows the list in a RecyclerView and
 * offers per-track actions for playback, downloads, sharing, sounds and track info. onStart binds
 * the audio and cache services and registers three local broadcast receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters in turn. The playlist either comes
 * from a saved file through Radio236352_PlaylistManager, by load, expand and save intents answered
 * with PLAYLIST_* broadcasts, or is built as a default in onCreate. When the audio service
 * connects, the activity either gives the service its playlist or adopts the service's matching
 * one, then plays any requested or first-launch track. Track info is fetched by background loaders
 * that report back through a Handler into two managed dialogs, and their state is kept in the
 * instance-state bundle across recreation.
 */
package com.zensarel.KissFM.Appleton;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing internet radio streams.
 */
public class Radio236352 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate by
     * comparing full class names; stays -1 when no entry matches, and is passed to
     * AppTitles.nameAt to build the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Rotation of the default display, read once in onCreate; stays -1 when the window manager
     * returns no display.
     */
    private int displayRotation = -1;

    private static boolean sTrackingEnabled = true;
    /**
     * Static, so it is shared by every instance in the process: isAdEnabled fills it on the first
     * call and every later call returns the cached answer.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    /**
     * getEventKey lowercases the same literal, so the two stay consistent only while both use
     * "Radio".
     */
    @Override
    protected final String getPlayerPrefix() {
        return "Radio";
    }

	/**
	 * The list shown in the RecyclerView. It can be swapped for the service's own matching
	 * instance when the service connects, or for the manager's playlist after a load or expand
	 * broadcast, so code must read this field again rather than keep an older reference across
	 * those events.
	 */
	private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * Set from the bindService return value in onStart, so a second onStart before the connection
     * arrives does not bind again; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Theme color last applied to the controls background by onColorsChanged.
     */
    private int controlsColor;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
     * replaces this initial value with a contrast of the toolbar theme color or with the color it
     * is given.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Contrast of the toolbar theme color against toolbarColor, recomputed on every
     * applyToolbarColors call.
     */
    private int secondaryColor = 0xdfffffff;

	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons; only one of play and pause is
	 * visible at a time.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

    private ImageButton stopButton;

	/**
	 * Adapter is attached or updated only through refreshAdapter; several handlers redraw it with
	 * notifyDataSetChanged after changing playlist state.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Also used to save the first fully visible row on pause and to scroll back to it in
	 * refreshAdapter.
	 */
	protected LinearLayoutManager layoutManager;

    /**
     * Not looked up in onCreate; the Stopped broadcast looks it up and onStop clears it, so each
     * use checks it for null first.
     */
    private SeekBar seekBar;

    /**
     * Cached by setTimeText on first use; the blink runnable toggles its visibility and the state
     * handlers force it visible again.
     */
    private TextView timeCurrentView;

    // Track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while a loader runs. Its onPrepareDialog branch is what starts the
     * fetch, so showDialog with this id must follow setting trackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups (also used as permission request codes for the sound types)
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group values are also passed as permission request
     * codes, so onRequestPermissionsResult can map an answer back to a sound type; the other
     * groups must not reuse 1, 2 or 3.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_STOP = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CANCEL = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * True while the track info dialog is meant to be on screen; saved in instance state, and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved and restored
     * across recreation, and compared with no_track to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Track info dialog contents, filled just before showDialog(DIALOG_TRACK_INFO) and read in
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog's scroll view; read from the live view in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 for each new
     * info.
     */
    int trackInfoScrollY;

    /**
     * Inflated once with the info dialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;

    /**
     * Refresh action item, non-null only while the options menu contains it; the spinner is
     * installed on it as an action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when startRefreshAnimation runs before the refresh item exists, so onCreateOptionsMenu
     * can start the spinner once the menu is built; saved in instance state.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu includes the refresh item; set once a saved playlist is known to
     * exist.
     */
    private boolean refreshPending;

    /**
     * Whether a saved playlist file exists; gates saving in onStop and reloading or expanding in
     * onRestart.
     */
    private boolean playlistExpandable;

	/**
	 * The sound type waiting on a permission answer, as a menu group value. It and
	 * pendingItemIndex are both -1 when nothing is pending and are reset together on every
	 * outcome.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Playlist position whose sound is waiting on a permission answer; -1 when none.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Cached title view. playTrack and onStop set it to null so the next setTrackTitle looks it up
	 * again, and updatePlaybackUi fills the title only while this is null.
	 */
	private TextView trackTitleView;

	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
	 * of queueing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Set when the audio connection arrives and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Last stream page that was reported as unparseable
    volatile String lastBadHtml;

    // Whether binding to the Audio Service has been requested
    private boolean bindRequested = false;

    // Whether this activity handles setting ringtones
    private boolean ringtoneEnabled = false;

    // Whether this activity handles setting notification sounds
    private boolean notificationEnabled = false;

    // Whether this activity handles setting alarm sounds
    private boolean alarmEnabled = false;

    // Whether this activity handles sharing and if the share option is shown in the toolbar
    private boolean shareEnabled = false;
    private boolean shareOptionVisible = false;

    /**
     * True on a first launch that did not come from a notification. It is consumed by whichever
     * runs first with a bound service, the connection callback or refreshAdapter, and then
     * cleared.
     */
    private boolean autoStartPending;

    // Whether the current configuration is being retained because of an orientation change
    private boolean retainingConfiguration;

    // Whether the time is shown on the next blink
    private boolean titleVisible = false;

    // Currently getting information for this item
    AudioItem trackInfoItem;

    /**
     * Running info loader, kept so the progress dialog's cancel and onDestroy can cancel it;
     * cleared when results arrive.
     */
    TrackInfoLoader trackInfoTask;

    private AudioService audioService;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart knows to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receivers are registered with this local manager, so only broadcasts sent through the same
     * process-local manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built with the no-argument constructor, so it posts to the thread that created the activity;
     * loaders use it to get back to that thread before touching dialogs or fields shown in them.
     */
    private final Handler handler = new Handler();

    // Job to check the cache status of the playlist's tracks
    private CacheSyncTask cacheSyncTask;

    // Index of track for player to jump to immediately after bound to service
    private int autoPlayTrack = -1;

	/**
	 * Handles the bind made in onStart or playTrack. It takes the service from the binder,
	 * refreshes the playback UI, restarts the blink if this list is paused, and reconciles
	 * playlists: an empty service receives this activity's list, while a service already holding a
	 * matching list becomes the source, so activity, adapter and service share that one instance.
	 * A service holding an unrelated list is left alone. Then a requested track wins over the
	 * first-launch start, and both flags are cleared so a reconnect does not replay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The result may be null, which is why every later step here checks audioService
			// before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            Radio236352.this.updatePlaybackUi();

            // Paused on this very list: the time display starts blinking to signal the pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Nothing to preserve in the service, so it takes this list with auto-play off;
                // nothing sounds until a track is played.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Only a matching list is adopted, so playback started from another screen
                    // keeps running untouched.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service instance keeps current index and player state in
                        // one object shared with the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An index from the launching intent takes precedence; the return skips the
                // first-launch start so only one track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    // Start playback from beginning of playlist on first launch
                    playTrack(0);
                    autoStartPending = false;
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value and bindRequested stays
			// as it was.
			serviceBound = false;
		}
	};

    /**
     * Handles the cache service bind from onStart. It makes the shared default cache file current,
     * asks AudioCacheLoader to merge this activity's own cache file unless it was recorded as not
     * found, and then starts a CacheSyncTask to reconcile each track's cache status with the files
     * and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // When a cache is loaded under another non-empty name, it is saved under that name
            // before the switch so its entries are kept; with no name recorded the switch passes
            // true, and with no cache loaded at all it passes false.
            String defaultCache = "audio_cache.dat";
            if (defaultCache.length() > 0) {
                if (cacheService.cache != null) {
                    if (!defaultCache.equals(cacheService.currentFilename)) {
                        String oldCacheFileName = cacheService.currentFilename;
                        if (oldCacheFileName == null || oldCacheFileName.length() <= 0) {
                            cacheService.switchToCache(defaultCache, true);
                        }
                        else {
                            // Save current cache under its old file name
                            cacheService.saveCache(oldCacheFileName);

                            // Switch to the default cache
                            cacheService.switchToCache(defaultCache, false);
                        }
                    }
                }
                else {
                    cacheService.switchToCache(defaultCache, false);
                }
            }

            String activityCache = "Radio236352_cache.dat";
            // Load this activity's cache separately and merge it in
            if (activityCache.length() > 0) {
                boolean notFound = false;
                // A true notfound_ flag for this file name in the service's AudioCacheService
                // preferences skips the merge, so a file recorded as absent is not requested on
                // every bind.
                SharedPreferences sharedPreferences = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + activityCache, false);
                }
                // Also skipped when this file is already the current cache, since it would be
                // merged into itself; the loader receives the file name and MERGE_AND_DELETE set
                // to true.
                if (!notFound && !activityCache.equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.zensarel.KissFM.Appleton.extra.FILENAME", activityCache);
                    intent.putExtra("com.zensarel.KissFM.Appleton.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // Started only once the cache service is bound, because the task reads
            // audioCacheService from its worker thread; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio236352.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader goes with the binding.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blink step for the time display while paused. Each run shows or hides the view by
     * titleVisible and flips it; startTitleBlink posts it through TitleBlinker's handler, and the
     * Preparing, Playing and Stopped handlers remove it and force the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                final int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Keeps the time display, and the seek bar when one exists, in step with the service. Each run
     * reads the position, shows 0:00 when the service reports -1, and posts itself again after
     * 1000 ms only while the service is playing, so updates stop by themselves after a pause or
     * stop. The repost goes through whichever view was used, seek bar first.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }

            // Without a seek bar only the time text changes, and the repost is made on
            // timeCurrentView, which setTimeText has just looked up.
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            }
            else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the screen: inflates radio_controls into the stub, wires the transport buttons, sets
     * up the list, finds this class's index, and restores dialog and refresh state from the
     * bundle. It then either asks the playlist manager to load the saved playlist, builds a
     * default playlist, or, when the manager is already busy, only restores the refresh flags and
     * spinner since the result will come as a broadcast. Volume keys, the content ad and toolbar
     * colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Radio236352_activity_title);
        }

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is pointed at the radio controls layout before it is inflated.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in radio_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so it leaves no empty area.
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and wired only if present, so a
        // layout without one of them still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is matched against the package name plus each array entry. With package
        // com.zensarel.KissFM.Appleton, the entry "Radio236352" matches this class. When no
        // entry matches, activityIndex stays -1.
        if (activityIndex == -1) {
            String[] activityClassNames = getActivityClassNames();
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClassNames.length; i < n; ++i) {
                if (currentClassName.equals(packagePrefix + activityClassNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Whether the track info dialog was showing or loading before the activity was recreated
        boolean trackInfoPending;

        // Check if it's being created after being restored from instance state
        if (savedInstanceState != null) {
            // A showing dialog or a saved in-progress item both mark track info as pending, which
            // later forces an immediate playlist reload with a maximum age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title goes straight to the view; with no saved status the layout's own
            // text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags come back so onCreateOptionsMenu shows the refresh item and resumes a
            // spinner that was running before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Whether it's the first run or not
        boolean firstRun = savedInstanceState == null;

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // -1 means no particular track was requested; any other value is played once the
            // service is bound.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // A launch from the playback notification must not restart the list from the top.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback from beginning of playlist on first launch
        autoStartPending = firstRun && !fromNotification;

        // The manager is idle, so the playlist is loaded from file if one was saved, or built here
        // otherwise.
        if (!Radio236352_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist also turns on the refresh menu item.
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                refreshPending = true;

                // Reload the playlist if it hasn't been refreshed in the last day
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 1000 * 60 * 60 * 24; // one day

                // The maximum age is normally 86,400,000 ms (1000 × 60 × 60 × 24, one day); with
                // the info dialog showing or pending it is 0, so the saved list is reloaded
                // regardless of age.
                requestPlaylistLoad(maxAge);
            }
            else {
                // Build the default playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key, expand mode, repeat setting and owner as expandPlaylist uses, so a
                // built default and an expanded list describe the same playlist.
                builder.key = "Radio236352/radio_playlist_816225_531981_236352";
                // All further settings go on the builder returned by withContext, and that builder
                // is the one built.
                Playlist.PlaylistExpander contextBuilder = builder.withContext(this);
                contextBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                contextBuilder.order = getPlaylistOrder();
                contextBuilder.repeatMode = Playlist.Repeat.OFF;
                contextBuilder.ownerClass = getClass().getName();
                playlist = contextBuilder.build();

                // The service is usually not bound yet at this point, so any auto start waits for
                // the connection callback instead of running here.
                refreshAdapter();
            }
        }
        else {
            // Playlist Manager is loading or expanding
            if (firstRun) {
                // Only on a first run are the refresh flags derived here; after recreation the
                // values from the bundle stand.
                playlistExpandable = refreshPending = Playlist.isSaved(this);
            }
            if (Radio236352_PlaylistManager.isExpanding(this)) {
                // Start refresh animation
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is placed in contentAdLayout; loadContentAd attaches it the same way when
        // the base activity reloads the ad.
        AdManager.attach(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // Recorded only when the window manager returns a display.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Return from the system write-settings screen. If the right was granted the stored sound
     * request continues into the storage permission check; otherwise the request is dropped. Other
     * request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; either being -1 means the request was already dropped
                // by a dialog.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    handleWritePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                // Permission is not granted
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps on the transport and mode controls. Play gives the whole playlist to the service
	 * and starts it at the playlist's current index. Previous and next go through the service only
	 * when this list is the one loaded there; otherwise they move the local selection and redraw
	 * the list without playing. Shuffle toggles the order and repeat cycles its mode, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();

		if (viewId == R.id.play) {
            if (audioService != null) {
                // Setting the playlist first makes the start intent play this list rather than
                // whatever the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the intent asks for index 0.
                int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.zensarel.KissFM.Appleton.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventKey();
                getString(R.string.Radio236352_activity_title);
            }
		}
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
		}
		else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
		}
		else if (viewId == R.id.prev) {
            // isPlaylistPlaying also guarantees audioService is non-null in this branch.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Only the selection moves; nothing plays until play is tapped.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (viewId == R.id.indicator_shuffle) {
            // Toggle between sequential and random mode
            Playlist.Order order = getPlaylistOrder();

            // Anything other than SEQUENTIAL, including SHUFFLE, switches back to sequential.
            if (order == Playlist.Order.SEQUENTIAL) {
                setPlaylistOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		}
		else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.Repeat repeatMode = playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Check if this playlist has been loaded into the AudioService.
     */
    private boolean isPlaylistPlaying() {
        // Matching is delegated to Playlist.matches, so a separate object describing the same list
        // also counts as loaded; a null service playlist is passed to matches as is.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles the per-track context menu, where each item's id is the track position and its group
     * is the action. Actions needing a service that isn't bound fall back to starting
     * AudioCacheService with an intent, so downloads, queueing and deletes still happen. A case
     * that cannot act breaks out and still returns true; only a -1 id or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // If no item was selected, pass to superclass
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Setting trackInfoItem before showDialog matters: the progress dialog's prepare step
            // starts the loader for this item.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.itemAt(position);
                    if (trackInfo != null) {
                        trackInfo.type.isStream();
                        trackInfoItem = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Ringtone, notification and alarm share one flow: with the system write-settings
                // right the storage permission check runs next, otherwise the user is first asked
                // to grant that right. A disabled action falls through to return true without
                // doing anything.
                if (ringtoneEnabled) {
                    // Set as ringtone
                    if (canWriteSettings()) {
                        handleWritePermission(MENU_GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    // Set as notification sound
                    if (canWriteSettings()) {
                        handleWritePermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    // Set as alarm sound
                    if (canWriteSettings()) {
                        handleWritePermission(MENU_GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }

                    return true;
                }
                break;
            case MENU_GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    // Share this track
                    String text = "";

                    // Stays null when the item or the playlist is missing; those cases show a
                    // toast and fall through to return true.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            text = formatTrackDescription(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.nameAt(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    // Only downloadable items that are not streams are fetched; anything else
                    // falls through.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Separate request codes keep the PendingIntents distinct, since extras
                        // alone do not make two PendingIntents differ.
                        int requestCode = RequestCodes.nextCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Set up play Intent
                        Intent playIntent = new Intent("com.zensarel.KissFM.Appleton.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track index, player type, playlist id and
                        // manager prefix, so the service can start this track after the download
                        // finishes.
                        playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYLIST_MANAGER_PREFIX", Radio236352_PlaylistManager.getIntentPrefix());

                        // Add the title if it has one
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.TITLE", title);
                        }

                        // Add the load Intent for the AudioService to load the playlist when it's started
                        Intent playlistLoadIntent = Radio236352_PlaylistManager.createLoadIntent(this, "Radio236352_playlist.json");
                        playIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), playlistLoadIntent, 0));

                        // Now create the actual PendingIntent instance wrapping all that
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service downloads directly with the PendingIntent;
                        // otherwise a DOWNLOAD intent carrying AUTOPLAY true and the same
                        // PendingIntent asks the service to do it.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.path, false, true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.zensarel.KissFM.Appleton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", true);
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getEventKey();
                            getString(R.string.Radio236352_activity_title);
                            return true;
                        }

                        // Reached only when no PendingIntent was created; the toast is shown but
                        // the menu event still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case MENU_GROUP_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Queueing follows the same two paths as downloading, but with no
                        // play-after intent and AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.path);
                            return true;
                        }

                        Intent intent = new Intent("com.zensarel.KissFM.Appleton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", audioItem.path);
                        intent.putExtra("com.zensarel.KissFM.Appleton.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_CACHE_STOP:
                // Cancelling needs the bound cache service to read the item's status; only QUEUED
                // or DOWNLOADING items get a CANCEL intent, sent to FileDownloader along with the
                // current cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String path = audioItem.path;
                        if (cacheService.cache != null && path != null && path.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(path);

                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.zensarel.KissFM.Appleton.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", path);
                                // The timestamp and cache file name go with the path, so the
                                // cancel carries when it was asked and which cache the item
                                // belongs to.
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.zensarel.KissFM.Appleton.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Play and select both start the track at this position.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT:
                playTrack(position);
                getEventKey();
                getString(R.string.Radio236352_activity_title);
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this list is loaded in the service and
                // playlist.canPlayFrom(position) holds; they send the service's own pause or stop
                // action, so they affect the player as a whole.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                    // Pause the radio on this item
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                    // Stop the radio on this item
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            case MENU_GROUP_CANCEL:
                if (audioService != null && playlist != null) {
                    // When this list is playing and the position qualifies, playback stops and the
                    // item's cache progress goes back to 0; for a list that isn't playing only the
                    // progress is reset, which needs the cache service. The list is redrawn in
                    // either case.
                    boolean forcePlaylistRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                        // Stop & cancel this item
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.pathAt(position), 0);
                        }
                        forcePlaylistRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        // Not the one that's playing, just deal with it in the cache
                        audioCacheService.setItemProgress(playlist.pathAt(position), 0);
                        forcePlaylistRefresh = true;
                    }

                    if (forcePlaylistRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.path);
                            return true;
                        }

                        Intent intent = new Intent("com.zensarel.KissFM.Appleton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zensarel.KissFM.Appleton.extra.FROM_URI", audioItem.path);

                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached after a break: the menu event is consumed even when no action ran.
        return true;
    }

	/**
	 * Selects index in the playlist and, when the adapter's list has an item there and the service
	 * exists, gives the playlist to the service and sends a play intent for that index. The title
	 * view cache is cleared so the new track's title is looked up again. If not yet bound, the
	 * same intent is used to bind and the UI refresh waits for the connection callback.
	 */
	void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrent(index);
        }

        // The item is checked through the adapter's list; with no adapter or no list there,
        // nothing is played although the selection above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.itemAt(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zensarel.KissFM.Appleton.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // startService already ran, so the bind attaches to the started service and the
                // connection callback refreshes the UI.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventKey();
        getString(R.string.Radio236352_activity_title);
    }

    /**
     * Lowercases the player prefix and appends _event, giving "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request the playlist manager service to load the saved playlist.
     *
     * @param maxAge Maximum age of the saved playlist in milliseconds.
     */
    private void requestPlaylistLoad(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // makes PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.LOAD", null, this, Radio236352_PlaylistManager.class);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", "Radio236352_playlist.json");
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request the playlist manager service to expand the Playlist and save it afterwards.
     */
	private void expandPlaylist() {
        // Builds the same default playlist as onCreate and hands it to the manager together with
        // the four track resource arrays and the playlist file name. With SAVE_AFTER_EXPANDING
        // set, the result is saved to that file as well. The receiver's PLAYLIST_EXPANDED and
        // ERROR_EXPANDING branches stop the spinner started here.
        final Intent intent = new Intent("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio236352_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio236352/radio_playlist_816225_531981_236352";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.Repeat.OFF;
        builder.ownerClass = getClass().getName();
        // The playlist goes through Radio236352_PlaylistManager.setCurrentPlaylist rather than in
        // the intent; only resource ids and the file name travel as extras.
        Radio236352_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio236352_track_files);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236352_track_titles);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio236352_track_descriptions);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio236352_track_types);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", "Radio236352_playlist.json");

        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Request the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        // As with expanding, the playlist goes through setCurrentPlaylist and only the file name
        // goes in the intent.
        Intent intent = new Intent("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.SAVE", null, this, Radio236352_PlaylistManager.class);
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", "Radio236352_playlist.json");
        Radio236352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
	 * Attaches the adapter to the recycler view, or passes the playlist to the existing adapter.
	 *
	 * Also scrolls to the saved position and handles a pending auto start or play request.
	 */
	private void refreshAdapter() {
        // Without a list view there is nothing to fill and no auto start either.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Create the adapter and attach it to the recycler view
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previously saved position in list
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

		if (pref != null) {
			// listIndex is written by saveListState; 0 when it was never saved.
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

        // Pending playback runs here only when the service is already bound; otherwise the
        // connection callback handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                // Starts the track only when the service is active, or paused on a different list;
                // a service paused on this same list keeps its state. The request is cleared
                // either way.
                if (audioService.isActive() || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto start pending there is nothing more to do.
                if (!autoStartPending) {
                    return;
                }
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            // Cleared whether or not a track started, so with a bound service the auto start is
            // tried at most once per launch.
            autoStartPending = false;
        }
    }

    /**
     * Saves the list scroll position and the playlist's state.
     */
    private void saveListState() {
        // Saves the list position only when a layout manager exists, together with the playlist's
        // player state name and current track index when a playlist is loaded.
        if (layoutManager != null) {
            // NO_POSITION is returned when no item is completely visible, such as with an empty
            // list, and 0 is stored then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

	/**
	 * statusText is updated even when no title view is found, so the text can still be saved and
	 * restored.
	 */
	void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Finishes an info fetch. The task and item are cleared at once, then on the handler's thread
     * the progress dialog is removed, the title and statistics text are built and the info dialog
     * is shown. Null stats, or the object TrackStats.empty() returns, give just the item title and
     * no statistics section.
     */
    private void showTrackInfo(final AudioItem item, final TrackStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                Radio236352.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                String title;
                String shoutCast;
                // The != test compares references with the object that TrackStats.empty() returns.
                if (stats != null && stats != TrackStats.empty()) {
                    String separator = System.getProperty("line.separator");
                    // With a summary the title becomes item title, two line separators and the
                    // summary; for example "Jazz" and "Live" with "\n" separators give
                    // "Jazz\n\nLive".
                    title = stats.summary().length() > 0 ? item.title + separator + separator + stats.summary() : item.title;
                    // One statistic per line: online or offline status, current and unique
                    // listeners, peak, maximum and bitrate; any non-zero online value counts as
                    // online.
                    shoutCast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                }
                else {
                    title = item.title;
                    shoutCast = "";
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutCast;
                // Artist, album and year are blanked so those dialog sections stay hidden for
                // streams.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                Radio236352.this.isNewBadHtml(item.path);
            }
        });
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; the cancel
     * listener covers leaving the dialog with Back.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Add a cancel button so the dialog can be left without a physical keyboard
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the caller reports playing and this list is the one
     * loaded in the service, so playback from another screen leaves this screen's play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playingOrPaused) {
        boolean isPlaying = playingOrPaused && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gates stream statistics requests: a path that last reported an HTTP error or bad page is not
     * queried again and gets empty statistics instead.
     */
    private boolean isNewBadHtml(String path) {
        // True when path is non-null and differs from lastBadHtml; a null path never counts as
        // new.
        if (path != null && !path.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Check for permission to write to external storage (used for setting phone ringtone, notification sound and alarm sound),
     * and if we don't have it, request it. If we do, call setAsSound().
     *
     * @param requestCode The menu group of the sound type to set.
     * @param itemIndex The index of the item whose sound will be set.
     */
    private void handleWritePermission(int requestCode, int itemIndex) {
        // The request is stored first because the answer may arrive later, in a dialog listener or
        // in onRequestPermissionsResult, both of which read these fields.
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;

        // Check permission to write to storage
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the menu group is used as the request code, so
        // onRequestPermissionsResult knows which sound type to set.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Handler for the buttons on the explanation dialog
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio236352.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                // Do nothing
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Handler for the Back button on the explanation dialog
                DialogInterface.OnCancelListener dialogCancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), okListener, dialogCancelled);
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: the sound is set now and the pending request cleared; an
            // unknown code sets nothing.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the service that sets the given track as ringtone, notification or alarm sound.
     */
    private void setAsSound(int itemIndex, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a stream,
        // and for ringtones a phone radio; each failure shows its own toast and stops. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.itemAt(itemIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zensarel.KissFM.Appleton.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zensarel.KissFM.Appleton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zensarel.KissFM.Appleton.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Applies the order to both the local and the service playlist, since they can be separate
     * objects, and stores it under PLAYLIST_MODE in the shared AudioActivity preferences.
     */
    private void setPlaylistOrder(Playlist.Order order, String toastText) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.zensarel.KissFM.Appleton.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // A null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeat while the local playlist field is set directly; the
     * mode is stored under REPEAT_MODE next to PLAYLIST_MODE.
     */
    private void setRepeatMode(Playlist.Repeat repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeat(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.zensarel.KissFM.Appleton.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The toast is created once with empty text and reused; showing the same instance again
     * updates its text instead of adding a second toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cache file exists;
     * CacheSyncTask calls this from its worker thread.
     */
    private boolean isStreamInCache(String path) {
        if (audioCacheService != null && path != null && path.length() > 0) {

            File file = new File(audioCacheService.getCachePath(path));

            return file.exists();
        }
        return false;
    }

    /**
     * -1 means derive from the theme: the toolbar theme's color is turned into a contrasting
     * color, and if the theme attribute does not resolve the previous toolbarColor is kept. Any
     * other value is used as given. The result tints play, pause and stop and colors the title and
     * time text.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // Use theme color for toolbar
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int color = ThemeUtils.colorFor(this, themeResId);
                toolbarColor = ThemeUtils.contrastOf(color);
                this.toolbarColor = toolbarColor;
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }
        // secondaryColor starts as toolbarColor and becomes a contrast against it when the theme
        // attribute resolves.
        secondaryColor = this.toolbarColor;
        int secondaryResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (secondaryResId != 0) {
            int color = ThemeUtils.colorFor(this, secondaryResId);
            secondaryColor = ThemeUtils.contrastOf(color, this.toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A themeColor of -1 leaves the controls background unchanged, and a toolbarColor of -1 falls
     * back to the theme as in onCreate.
     */
    @Override
    protected final void onColorsChanged(int themeColor, int toolbarColor) {
        if (themeColor != -1) {
            controlsColor = themeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * The array holds class names without the package prefix; onCreate adds the package name and a
     * dot before comparing.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio236352_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Computed once per process and kept in the static state; after that every instance
        // returns the cached flag, which comes down to whether AdLoader returns an ad view.
        AndromoActivity.AdState state = Radio236352.adState;
        if (!state.checked) {
            state.enabled = !"none".equals("none") || AdLoader.getAdView(this) != null;
            state.checked = true;
        }
        return state.enabled;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
    }

    /**
     * Before API 23 there is no separate write-settings right, so access is assumed; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasAccess;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasAccess = Settings.System.canWrite(this);
        else
            hasAccess = true;

        return hasAccess;
    }

    /**
     * Stores the request, explains why the right is needed, and on OK opens the system
     * write-settings screen for this package; onActivityResult continues with
     * REQUEST_WRITE_SETTINGS. Cancel, Back or any other button drop the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Handler for the buttons on the explanation dialog
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send users to the Manage Write Settings screen and get their response there
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.zensarel.KissFM.Appleton"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Do nothing
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        // Do nothing
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        // Handler for the Back button on the explanation dialog
        DialogInterface.OnCancelListener dialogCancelled = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), okListener, dialogCancelled);
    }

    /**
     * Looks up the time view once and caches it; without one the text is discarded.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each added item uses the track position as its item id and the action as its group, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, a missing item
     * only a generic header, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackInfo = playlist.itemAt(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                // Add "Set as phone ringtone" option
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                // Add "Set as notification sound" option
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                // Add "Set as alarm sound" option
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is shown as an action when shareOptionVisible, otherwise removed. The refresh
     * item stays only while refreshPending, and a spinner deferred by startRefreshAnimation is
     * applied now that the item exists; without it, refreshMenuItem is cleared so later spinner
     * calls are deferred again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            // Show the refresh option
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                // Start progress animation for refresh menu item after menu is created
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity finishes building the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * A running info task is cancelled and the pending item dropped; the service reference is
     * cleared, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        // If a track info task is running, cancel it
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled marks the events consumed here. Unhandled ones, including both shuffle items and the
     * repeat items when no playlist exists, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled = 0;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                // Refresh playlist
                saveListState();

                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new list arrives.
                expandPlaylist();
                getEventKey();
                getString(R.string.Radio236352_activity_title);
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = 1;
                }
                break;
            case R.id.share:
                String text = "";

                // With a track in the service, the text is listening_to with the now-playing title
                // (skipped when that equals the no_track text), then the item path if it is
                // playable; otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isPlayable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.path;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = formatTrackDescription(playlist.currentItem());
                }

                // Nothing found: the app name at activityIndex fills listening_to.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.nameAt(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = 1;
                break;
            default:
                break;
        }

        return handled != 0 ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Start blinking the time display, if it isn't blinking already.
     */
    void startTitleBlink() {
        // running prevents posting the blink twice; the state handlers stop it by removing the
        // callback and clearing running.
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Builds the "listening to" text for the given track.
     *
     * @param audioItem The AudioItem.
     * @return The formatted track info.
     */
    private String formatTrackDescription(AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "1999" and a playable path "p.mp3"
        // give listening_to of "Song (A, 1999) p.mp3". With no title only the path is used, and
        // with neither, listening_to gets an empty string.
        String trackDescription = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                trackDescription = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription = trackTitle + " (";
                    if (haveArtist) {
                        trackDescription += trackArtist;
                        if (haveAlbum) {
                            trackDescription += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (haveAlbum) {
                        trackDescription += trackAlbum;
                        if (haveYear) {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (haveYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                }

                if (audioItem.isPlayable()) {
                    trackDescription += trackDescription.length() > 0 ? " " : "";
                    trackDescription += audioItem.path;
                }
            }
            else {
                // No track title set, just show what we have
                String path = audioItem.path;
                if (path != null && path.length() > 0) {
                    trackDescription = audioItem.path;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Start the animated icon that is displayed in the toolbar when playlist loading/expanding starts.
     */
    private void startRefreshAnimation() {
        // Swaps a ProgressBar into the refresh item. With no item yet, progressWhenReady records
        // the request so onCreateOptionsMenu starts the spinner once the menu exists.
        boolean needsProgress;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            needsProgress = false;
        }
        else {
            needsProgress = true;
        }

        progressWhenReady = needsProgress;
    }

    /**
     * Stop the animated icon that is displayed in the toolbar when playlist loading/expanding is finished.
     */
    private void stopRefreshAnimation() {
        // Restores the item's normal icon and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The list position is saved on every pause so refreshAdapter can scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save list scroll position
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Managed dialogs: each id is created once and onPrepareDialog runs before every show. The
     * info dialog clears showingTrackInfo on OK or Back, and the progress dialog's Back cancels
     * the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Instantiate the custom layout
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Build the dialog around the custom view
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio236352.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio236352.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back cancels the loader and removes the dialog so the next request builds a
                // fresh one; with no task running nothing happens here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel whatever task was running in this activity
                        if (Radio236352.this.trackInfoTask != null) {
                            Radio236352.this.trackInfoTask.cancel(true);
                            Radio236352.this.trackInfoTask = null;
                            Radio236352.this.trackInfoItem = null;
                            Radio236352.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog it fills the title and shows or hides the artist, album, year,
     * statistics and description sections by whether each text is non-empty. For the progress
     * dialog it starts the fetch: streams use the statistics loader unless their path last failed,
     * assets use AssetInfoLoader on the file opened from the playlist folder, and other paths use
     * FileInfoLoader. With no item set, the dialog is removed and a toast shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    int visibility;

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    visibility = haveArtist ? View.VISIBLE : View.GONE;

                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (artistView != null) {
                        if (haveArtist) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                        else {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    visibility = haveAlbum ? View.VISIBLE : View.GONE;

                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (albumView != null) {
                        if (haveAlbum) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                        else {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    visibility = haveYear ? View.VISIBLE : View.GONE;

                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (yearView != null) {
                        if (haveYear) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                        else {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    visibility = haveShoutcast ? View.VISIBLE : View.GONE;

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(visibility);
                    }
                    if (trackShoutcastText != null) {
                        if (haveShoutcast) {
                            trackShoutcastText.setText(trackInfoShoutcast);
                            trackShoutcastText.setVisibility(View.VISIBLE);
                        }
                        else {
                            trackShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    visibility = haveDescription ? View.VISIBLE : View.GONE;

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility);
                    }
                    if (descriptionView != null) {
                        if (haveDescription) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio236352.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        else {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied into a final local so the listeners keep this item after the field is
                // cleared.
                final AudioItem trackInfo = trackInfoItem;
                if (trackInfo != null) {
                    if (trackInfo.type.isStream()) {
                        if (isNewBadHtml(trackInfo.path)) {
                            trackInfoItem = trackInfo;

                            ShoutcastInfoLoader streamInfoLoader = new ShoutcastInfoLoader(new ShoutcastInfoLoader.Listener() {
                                @Override
                                public void onStatsLoaded(TrackStats stats) {
                                    showTrackInfo(trackInfo, stats);
                                }

                                @Override
                                public void onStatusChanged(String path, int status) {
                                    // Only an HTTP error or a bad page keeps the path in lastBadHtml;
                                    // every other code leaves it untouched.
                                    if (status == ShoutcastInfoLoader.STATUS_HTTP_ERROR || status == ShoutcastInfoLoader.STATUS_BAD_PAGE) {
                                        lastBadHtml = path;
                                    }
                                }
                            });

                            trackInfoTask = streamInfoLoader;
                            // Results come through onStatsLoaded into showTrackInfo, which moves
                            // the UI work to the handler's thread.
                            streamInfoLoader.execute(trackInfo.path);
                            return;
                        }
                        // A stream whose path last failed gets empty statistics, so only its title
                        // and description show.
                        showTrackInfo(trackInfo, TrackStats.empty());
                        return;
                    }

                    trackInfoItem = trackInfo;
                    TrackInfoLoader.Listener infoListener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // Task and item are cleared at once; the dialog work is posted to the
                            // handler's thread.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio236352.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A null or empty title from the loader falls back to the
                                        // item's own title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackInfo.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackInfo.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (trackInfo.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(infoListener);
                        trackInfoTask = assetInfoLoader;

                        try {
                            String path = trackInfo.path;
                            // Asset paths get the playlist folder in front when it is non-empty;
                            // for example folder "audio" and path "a.mp3" open "audio/a.mp3".
                            String folder = playlist.folder;
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoLoader.execute(getAssets().openFd(fullPath));
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description and no statistics.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackInfo, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileInfoLoader fileInfoLoader = new FileInfoLoader(infoListener);
                    trackInfoTask = fileInfoLoader;
                    fileInfoLoader.execute(trackInfo.path);
                    return;
                }

                // With no item to load, the removal is posted so it runs after this prepare call
                // returns, followed by a long toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio236352.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio236352.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups passed in handleWritePermission. A grant sets
     * pendingItemIndex as that sound type, a denial does nothing, and the pending request is
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Binds both services unless already bound or requested, registers each of the three receivers
     * that is not yet registered, then refreshes the playback UI with any service already known.
     * onStop undoes each step, so the pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioServiceIntent = new Intent("com.zensarel.KissFM.Appleton.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.zensarel.KissFM.Appleton.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in audioServiceConnection.
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheServiceIntent = new Intent("com.zensarel.KissFM.Appleton.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag takes the bind result at once, so a second onStart before the connection
            // arrives does not bind again.
            cacheServiceBound = bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.zensarel.KissFM.Appleton.broadcast.STATE_CHANGED");

            // Title changes
            audioServiceFilter.addAction("com.zensarel.KissFM.Appleton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            // Position changes
            audioServiceFilter.addAction("com.zensarel.KissFM.Appleton.broadcast.POSITION_CHANGED");
            // Track changes
            audioServiceFilter.addAction("com.zensarel.KissFM.Appleton.broadcast.TRACK_CHANGED");
            // Errors
            audioServiceFilter.addAction("com.zensarel.KissFM.Appleton.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zensarel.KissFM.Appleton.SetRingtoneService.RINGTONE_SET");

            // Ringtone error
            setRingtoneFilter.addAction("com.zensarel.KissFM.Appleton.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Has effect only when audioService is already set, for example after a restart with the
        // service still known.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist when it came from a file and the manager is not saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views and the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio236352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again. A bind still pending or lost is
        // unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * With a saved playlist, a manager status of EXPANDED runs the expand again and SAVED requests
     * a load no older than one day (86,400,000 ms); any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio236352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24); // One day in milliseconds
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is cleared again at the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that configuration is being retained
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the last failing stream path,
     * the dialog contents and scroll offset, the refresh flags and the status text. The scroll
     * offset is read from the live view only while the dialog is showing; otherwise the last known
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Passes a newly loaded playlist to the AudioService, keeping the service's current track selected.
     */
    private void syncPlaylist(Playlist updatedPlaylist) {
        // Gives a freshly loaded playlist to the service. When the service's list differs from
        // this activity's, by reference and then field by field, the new list is used only if the
        // service list matches it, and the service's current item is located in it, first by
        // equals and then by case-insensitive path, and made current there. The new list then
        // takes the service's player state and replaces the service playlist.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.areEqual(servicePlaylist.key, current.key)
                                || !EqualityUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !EqualityUtils.areEqual(servicePlaylist.title, current.title)
                                || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.order, current.order)
                                || !EqualityUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.areEqual(servicePlaylist.ownerClass, current.ownerClass)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualityUtils.areEqual(servicePlaylist.sourceFile, current.sourceFile)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(updatedPlaylist)) {
                        // A service playing some other list keeps it; nothing is changed.
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The search runs only if the service's own index is -1 or no longer points at
                    // the service's current item; otherwise that index is reused as is.
                    if (index == -1 || !AudioItem.matches(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the same item first
                            if (updatedPlaylist.items != null) {
                                int size = updatedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(updatedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Otherwise look for an item with the same path
                            if (index == -1) {
                                String path = currentItem.path;
                                if (updatedPlaylist.items != null && path != null) {
                                    int size = updatedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (path.equalsIgnoreCase(updatedPlaylist.items.get(i).path)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrent(index);
                    }
                }
                // Copied so the list shows the same playing, paused or stopped state the service
                // is in.
                updatedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    // Shows the playback position and play/pause buttons for the service's current track
    private void updatePlaybackUi() {
        // Acts only when this list is loaded in the service. The title is filled only while the
        // title view is not cached, the time shows the position or 0:00, and the per-second
        // updater starts while playing.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingTitle());
                }
                int time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Order comes from the local playlist, else the service's default order, else SEQUENTIAL.
     */
    private Playlist.Order getPlaylistOrder() {
        Playlist.Order order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getDefaultOrder();
            }
            else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }

        return order;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zensarel.KissFM.Appleton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zensarel.KissFM.Appleton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat off and the present order, sync it with the service and refresh the
     * list; LOADED also saves it back and restores the pause blink, while EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new list only if it
                // held none or held a list matching the old one.
                boolean startPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                // Read before the swap, so the present shuffle choice carries over to the new
                // list.
                Playlist.Order order = Radio236352.this.getPlaylistOrder();
                Playlist tempPlaylist = Radio236352_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    Radio236352.this.syncPlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio236352.this.updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio236352.this.startTitleBlink();
                    }
                }
            }
            else if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                Playlist.Order order = Radio236352.this.getPlaylistOrder();
                Playlist tempPlaylist = Radio236352_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    Radio236352.this.syncPlaylist(playlist);

                    refreshAdapter();

                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved, nothing to do
            }
            else if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf rejects
                    // any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the playlist loading animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while this activity's list is the one loaded;
     * every other broadcast is ignored. State changes drive the buttons, time display and blink,
     * then redraw the list so row states follow; position, title and error broadcasts update the
     * time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("com.zensarel.KissFM.Appleton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.STATE");
                intent.getIntExtra("com.zensarel.KissFM.Appleton.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant, since valueOf rejects any
                // other name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // with the time visible, and resets the seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (Radio236352.this.titleBlinker != null && Radio236352.this.timeCurrentView != null) {
                            Radio236352.this.titleBlinker.handler.removeCallbacks(Radio236352.this.titleBlinker.runnable);
                            Radio236352.this.titleBlinker.running = false;
                            Radio236352.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio236352.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped shows play, resets the time and stops the blink; a real title is
                        // blanked, while the no_track text is kept.
                        if (Radio236352.this.seekBar == null) {
                            Radio236352.this.seekBar = (SeekBar) Radio236352.this.findViewById(R.id.seekbar);
                        }
                        if (Radio236352.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio236352.this.setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (Radio236352.this.titleBlinker != null && Radio236352.this.timeCurrentView != null) {
                            titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
                            titleBlinker.running = false;
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the position updater through updatePlaybackUi and stops any
                    // blink.
                    case Playing:
                        Radio236352.this.updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (Radio236352.this.titleBlinker != null && Radio236352.this.timeCurrentView != null) {
                            Radio236352.this.titleBlinker.handler.removeCallbacks(Radio236352.this.titleBlinker.runnable);
                            Radio236352.this.titleBlinker.running = false;
                            Radio236352.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the time blinking until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        Radio236352.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio236352.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zensarel.KissFM.Appleton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zensarel.KissFM.Appleton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio236352.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zensarel.KissFM.Appleton.extra.SEEK_POSITION", 0);
                    Radio236352.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zensarel.KissFM.Appleton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, if the shown title is non-null and not
                // no_track, the incoming text is replaced with blank.
                String title = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.zensarel.KissFM.Appleton.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.zensarel.KissFM.Appleton.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.zensarel.KissFM.Appleton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist's tracks in line with the files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set right after construction and before execute; doInBackground reads the activity's
         * fields from the worker thread.
         */
        Radio236352 activity;

        /**
         * Walks each playlist item that the cache knows and fixes stale entries: a saved item
         * whose file is gone becomes unsaved, a DOWNLOADED item becomes saved or returns to NONE
         * depending on the file, QUEUED items are queued again when downloads are allowed, and
         * PLAYING or STREAMING marks become STOPPED unless that row is the current track. With the
         * service bound, the current track then gets STREAMING, PLAYING or PAUSED. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since only the presence of the cached file is
                // checked.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean downloadAllowed = DownloadPolicy.isAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another list playing, no row's status is set from the player below,
                        // because those updates also require playlistPlaying.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every step, so the cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String path = audioItem.path;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.path != null && currentItem.path != null) {
                                // Both paths go through AudioItem.normalizePath and are compared
                                // ignoring case.
                                isCurrent = AudioItem.normalizePath(audioItem.path).equalsIgnoreCase(AudioItem.normalizePath(currentItem.path));
                            }
                            else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isStreamInCache(path))) {
                                        activity.audioCacheService.setSaved(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isStreamInCache(path)) {
                                        activity.audioCacheService.setSaved(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.path);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused: the current row's status is left
                                    // as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded flags are
                    // reconciled; player-related statuses are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String path = audioItem.path;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isStreamInCache(path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(path, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isStreamInCache(path)) {
                                        activity.audioCacheService.setSaved(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
