package com.galberia.wizkidnyimbozotempya;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track info could not be retrieved
 */
final class ShowTrackInfoFailureRunnable implements Runnable { 

    final Audioplayer_1581481256_a412e07421 audioplayer;

    /**
     * Creates a runnable that reports the failure on the specified player
     * 
     * @param audioplayer player that shows the message
     */
    ShowTrackInfoFailureRunnable(Audioplayer_1581481256_a412e07421 audioplayer) {
    	this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
		// The same dialog 3 that the success paths remove is closed here, so it does not stay open
		// after a failure.
		audioplayer.removeDialog(3);
	    // The player serves as the toast context, so it must still be a valid Context when this
	    // runs.
	    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
}
