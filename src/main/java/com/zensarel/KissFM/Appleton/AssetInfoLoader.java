package com.zensarel.KissFM.Appleton;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's AssetFileDescriptor (which it closes).
 */
class AssetInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {

    AssetInfoLoader(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally {
            // The retriever keeps its own copy of the descriptor once setDataSource returns
            asset.close();
        }
    }
}
