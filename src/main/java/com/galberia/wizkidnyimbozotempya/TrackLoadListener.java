/*
 * Passes track-load callbacks for one audio item on to the activity: results go to
 * handleTrackResult and some errors store their message.
 */
package com.galberia.wizkidnyimbozotempya;

final class TrackLoadListener implements TrackListener.Callback {
    TrackLoadListener(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(final TrackItemResult result)
    {
        // The item captured at construction goes along, so the activity can match the result to
        // its item.
        audioplayer.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two codes record their message. Other error codes are dropped silently.
        if(code == TrackListener.ERROR_UNREADABLE || code == TrackListener.ERROR_NO_SOURCE)
            audioplayer.lastErrorMessage = message;
    }

    final Audioplayer_1581481255_2bbcab2b19 audioplayer;
    final AudioItem item;
}
