package com.galberia.wizkidnyimbozotempya;

/**
 * Hears the tags found for a track; null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
