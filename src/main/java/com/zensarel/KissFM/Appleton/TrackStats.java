package com.zensarel.KissFM.Appleton;

/**
 * A stream server's Shoutcast statistics: whether it is online, its listeners, its bitrate and
 * the song playing.
 */
final class TrackStats {
    // The one instance meaning no stats; the screen compares with it by reference
    private static final TrackStats EMPTY = new TrackStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String song;

    /**
     * The values in the order of the Shoutcast 7.html line: current,status,peak,max,unique,bitrate,song.
     */
    TrackStats(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String song) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.song = song != null ? song : "";
    }

    /** The song playing, "" when none. */
    String summary() {
        return song;
    }

    /** The shared instance meaning no stats. */
    static TrackStats empty() {
        return EMPTY;
    }
}
