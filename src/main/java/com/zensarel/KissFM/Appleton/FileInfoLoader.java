package com.zensarel.KissFM.Appleton;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track, executed with its path or its http(s) URL.
 */
class FileInfoLoader extends TrackInfoLoader.TagLoader<String> {

    FileInfoLoader(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String path) {
        if (path.matches("(?i)https?://.*")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        }
        else {
            retriever.setDataSource(path);
        }
    }
}
