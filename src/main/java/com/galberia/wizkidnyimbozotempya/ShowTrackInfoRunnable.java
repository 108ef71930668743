package com.galberia.wizkidnyimbozotempya;

/**
 * Shows the track info dialog for an item without looked-up details
 */
final class ShowTrackInfoRunnable implements Runnable { 

    final Audioplayer_1581481256_a412e07421 audioplayer;
    final AudioItem item;

    /**
     * Creates a runnable that shows the track info of the specified item
     * 
     * @param audioplayer player that shows the track info
     * @param item audio item
     */
    ShowTrackInfoRunnable(Audioplayer_1581481256_a412e07421 audioplayer, AudioItem item) {
    	this.audioplayer = audioplayer;
    	this.item = item;
    }

    @Override
    public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfo();
		// Unlike ItemTrackInfoListener, the dialog is prepared here before the fields are filled in,
		// and updateTrackInfo runs only afterwards.
		audioplayer.prepareTrackInfoDialog();
		audioplayer.infoTitle = item.title;
		// No lookup is made, so only the item's own title and description are shown.
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoNotes = "";
		audioplayer.infoDescription = item.description;
		audioplayer.updateTrackInfo();
		audioplayer.trackInfoRequested = true;
		audioplayer.showDialog(2);
	}
    
}
