package com.galberia.wizkidnyimbozotempya;

/**
 * A concrete implementation of the {@link TrackInfoListener} interface
 * for implementing methods which are invoked after receiving a response
 * to a track info lookup request
 */
final class ItemTrackInfoListener implements TrackInfoListener { 

    final Audioplayer_1581481256_a412e07421 audioplayer;
    final AudioItem item;

    /**
     * Creates a track info listener
     * @param audioplayer player that shows the track info
     * @param item audio item
     */
    ItemTrackInfoListener(Audioplayer_1581481256_a412e07421 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, the same order ShowTrackInfoRunnable uses.
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfo();
		audioplayer.infoTitle = item.title;
		// A null trackInfo still opens the dialog, with an empty artist, album and year.
		if (trackInfo!=null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoNotes = "";
		audioplayer.infoDescription = item.description;
		audioplayer.updateTrackInfo();
		// The flag is set before showDialog, so it is already true when the dialog is shown.
		audioplayer.trackInfoRequested = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(2);
	}
    
}
