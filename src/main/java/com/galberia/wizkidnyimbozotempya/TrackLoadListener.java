package com.galberia.wizkidnyimbozotempya;

/**
 * This forwards track results to the activity, paired with the item it was created for.
 */
final class TrackLoadListener implements TrackListener.Callback {
    TrackLoadListener(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(final com.galberia.wizkidnyimbozotempya.TrackItemResult result)
    {
        outer.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record their message. Other error codes are dropped silently.
        if(code == -3 || code == -1)
            outer.lastErrorMessage = message;
    }

    final Audioplayer_1581481255_2bbcab2b19 outer;
    final AudioItem item;
}
