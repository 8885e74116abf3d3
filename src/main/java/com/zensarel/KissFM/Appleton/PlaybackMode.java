package com.zensarel.KissFM.Appleton;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlaybackMode {
    STREAM
}
