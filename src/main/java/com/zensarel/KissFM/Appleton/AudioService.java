package com.zensarel.KissFM.Appleton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Plays the current item of its playlist through MediaPlayer, driven by intents (PLAY, PAUSE,
 * STOP, PREV, NEXT) and by its bound screen, and reports every change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String ACTION = "com.zensarel.KissFM.Appleton.audio.action.";
    private static final String EXTRA = "com.zensarel.KissFM.Appleton.extra.";
    private static final String BROADCAST = "com.zensarel.KissFM.Appleton.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 236352;

    // The running instance, for applyPlaylist and replacePlaylist; cleared in onDestroy
    private static AudioService instance;

    // The kind of player that sent the last request; carried in STATE_CHANGED
    int playerType;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingTitle = "";
    private boolean autoPlay;

    // A PLAY for a playlist the service does not hold waits for the manager to load it
    private String awaitedPlaylistId;
    private int awaitedIndex = -1;
    private String awaitedTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (action.equals(getPlayAction())) {
            play(intent);
        }
        else if (action.equals(getPauseAction())) {
            pause();
        }
        else if (action.equals(getStopAction())) {
            stopPlayback();
        }
        else if (action.equals(getPrevAction()) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent(null);
        }
        else if (action.equals(getNextAction()) && playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.Advance.MANUAL);
            playCurrent(null);
        }
        // START only starts the service
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPrevAction() { return ACTION + "PREV"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    public PlayerState getState() { return state; }
    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }
    /** True when the service is idle (Stopped) and ready to take a new track. */
    public boolean isActive() { return state == PlayerState.Stopped; }
    public boolean isStreaming() { return isPlaying() && currentItem != null && currentItem.type == AudioItem.Type.STREAM; }
    public boolean hasTrack() { return currentItem != null; }
    public AudioItem getCurrentItem() { return currentItem; }
    public String getNowPlayingTitle() { return nowPlayingTitle; }
    public Playlist.Order getDefaultOrder() { return Playlist.Order.SEQUENTIAL; }
    public Playlist getPlaylist() { return playlist; }

    /** The player position in ms while Playing or Paused, otherwise -1. */
    public int getPosition() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether a playlist handed over by applyPlaylist or replacePlaylist starts at once while Stopped. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeat(Playlist.Repeat repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Hands a loaded playlist to the running service; it may be the one a PLAY is waiting for. */
    static void applyPlaylist(Playlist loaded) {
        handOver(loaded, true);
    }

    /** Hands an expanded playlist to the running service when it holds a matching one. */
    static void replacePlaylist(Playlist expanded) {
        handOver(expanded, false);
    }

    // The playlist manager calls from its worker thread, so the service takes it on the main thread
    private static void handOver(final Playlist newPlaylist, final boolean loaded) {
        if (newPlaylist == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(newPlaylist, loaded);
                }
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist, boolean loaded) {
        if (loaded && awaitedPlaylistId != null && awaitedPlaylistId.equals(newPlaylist.playlistId)) {
            awaitedPlaylistId = null;
            setPlaylist(newPlaylist);
            if (newPlaylist.isValidIndex(awaitedIndex)) {
                newPlaylist.setCurrent(awaitedIndex);
            }
            playCurrent(awaitedTitle);
        }
        else if (newPlaylist.matches(playlist)) {
            // The new instance keeps the service's current track and (through setPlaylist) its state
            int index = playlist.currentIndex();
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrent(index);
            }
            setPlaylist(newPlaylist);
            if (autoPlay && state == PlayerState.Stopped) {
                playCurrent(null);
            }
        }
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // The manager loads the saved playlist and applyPlaylist plays the awaited track
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedTitle = title;
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
            }
            return;
        }
        // Play on the paused track (no index, or its own index) resumes it
        if (state == PlayerState.Paused && player != null
                && (index == -1 || AudioItem.matches(playlist != null ? playlist.itemAt(index) : null, currentItem))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrent(index);
        }
        playCurrent(title);
    }

    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
            send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition()));
        }
    }

    public void stopPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** Starts the playlist's current item, shown under title when one is given. */
    private void playCurrent(String title) {
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        releasePlayer();
        currentItem = item;
        nowPlayingTitle = title != null ? title : (item.title != null ? item.title : "");
        send(broadcast("TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingTitle));

        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.type == AudioItem.Type.ASSET) {
                String folder = playlist.folder;
                String assetPath = folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path;
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                // A FILE path may be a local path or an http URL
                player.setDataSource(item.path);
            }
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepareAsync();
        }
        catch (Exception e) {
            Log.w(TAG, "Unable to play " + item.path, e);
            playerError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's order and repeat choose what follows; false means the end was reached
        if (playlist != null && playlist.advance(Playlist.Advance.TRACK_ENDED)) {
            playCurrent(null);
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "Player error " + what + "/" + extra);
        playerError();
        return true;
    }

    // Stopped goes out first: the screen blanks the title on Stopped and shows the error after
    private void playerError() {
        String title = nowPlayingTitle;
        stopPlayback();
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingTitle)
                .setOngoing(true)
                .setShowWhen(false);
        // A tap opens the playlist's owner screen
        if (playlist != null && playlist.ownerClass != null) {
            try {
                Intent open = new Intent(this, Class.forName(playlist.ownerClass));
                open.putExtra("fromNotification", true);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            catch (ClassNotFoundException e) {
                Log.w(TAG, "No owner screen " + playlist.ownerClass);
            }
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
