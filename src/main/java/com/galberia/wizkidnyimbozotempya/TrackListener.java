package com.galberia.wizkidnyimbozotempya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Looks up a track's own tags through the platform's MediaMetadataRetriever. It blocks, so the
 * players call it off the main thread.
 */
final class TrackListener {
    interface Callback {
        void onTrackResult(TrackItemResult result);

        void onError(String message, int code);
    }

    /**
     * The track has no source.
     */
    static final int ERROR_NO_SOURCE = -1;
    /**
     * The track's source cannot be read.
     */
    static final int ERROR_UNREADABLE = -3;

    private TrackListener() {
    }

    /**
     * Answers the callback with the tags of the source, or with an error; returns whether a result
     * came.
     */
    static boolean lookUp(String source, Callback callback) {
        if (source == null || source.isEmpty()) {
            callback.onError("The track has no source", ERROR_NO_SOURCE);
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            boolean tagged = artist != null || album != null || genre != null || year != null;
            callback.onTrackResult(new TrackItemResult(tagged ? new TrackInfo(artist, album, genre, year) : null));
            return true;
        } catch (RuntimeException e) {
            callback.onError("Unable to read " + source + ": " + e.getMessage(), ERROR_UNREADABLE);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
