package com.galberia.wizkidnyimbozotempya;

/**
 * A {@link TrackListener.Callback} that passes the result of a track lookup for an {@link AudioItem} to the player
 */
final class ItemTrackListener implements TrackListener.Callback  { 

	final Audioplayer_1581481256_a412e07421 audioplayer;
    final AudioItem item;

    /**
     * Creates an item track listener for the specified audio item
     * @param audioplayer player that receives the result
     * @param item audio item
     */
    ItemTrackListener(Audioplayer_1581481256_a412e07421 audioplayer, AudioItem item) {
    	this.audioplayer = audioplayer;
    	this.item = item;
    }

    @Override
    public final void onTrackResult(TrackItemResult result) {
		// The item passed in at construction goes with the result, so the player knows which
		// lookup answered.
		audioplayer.onTrackItemResult(item, result);
	}
	
	@Override
	public final void onError(String errorMsg, int statusCode) {
		// only these status codes keep the error message for the player
		if (statusCode==TrackListener.ERROR_UNREADABLE
				|| statusCode==TrackListener.ERROR_NO_SOURCE) {
			audioplayer.trackInfoError = errorMsg;
		}
	}
}
