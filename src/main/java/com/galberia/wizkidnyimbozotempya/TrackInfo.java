package com.galberia.wizkidnyimbozotempya;

import android.content.Context;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * One line of the track-info dialog: the value in its label, or nothing for an empty value.
     */
    static String line(Context context, int label, String value) {
        return value == null || value.isEmpty() ? "" : context.getString(label, value) + "\n";
    }
}
