package com.zensarel.KissFM.Appleton;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background task that fetches a track's info for the track info dialog, executed with the
 * track's source (P) and giving its result (R) to a listener on the main thread.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags read from a file or an asset; empty strings stand for missing tags.
     */
    interface Listener {
        void onInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * A loader reading title, album, artist and year through MediaMetadataRetriever from the
     * source its subclass sets. An unreadable source answers with empty tags.
     */
    abstract static class TagLoader<P> extends TrackInfoLoader<P, String[]> {
        private final Listener listener;

        TagLoader(Listener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the source; throws when it cannot be read. */
        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return new String[] {
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
            }
            catch (Exception e) {
                // Unreadable source (missing file, bad URL, not audio): no tags
                return new String[] {"", "", "", ""};
            }
            finally {
                try {
                    retriever.release();
                }
                catch (Exception e) {
                    // Nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Not called once the task is cancelled
            listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }
    }
}
