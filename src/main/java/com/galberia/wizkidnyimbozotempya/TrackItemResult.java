package com.galberia.wizkidnyimbozotempya;

/**
 * The result of a track lookup: the track's tags, or null when it has none.
 */
final class TrackItemResult {
    final TrackInfo trackInfo;

    TrackItemResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
