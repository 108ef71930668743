package com.galberia.wizkidnyimbozotempya;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Dialog 3 is removed before dialog 2 is shown with the gathered details.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with the title and path filled in and the rest
        // left blank.
        if(ti != null) {
            outer.infoAlbum = ti.album;
            outer.infoArtist = ti.artist;
            outer.infoGenre = ti.genre;
        } else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.applyTrackInfo();
        // The flag is set before showDialog so that the activity treats the info dialog as open.
        outer.trackInfoDialogShown = true;
        outer.stopProgressUpdates();
        outer.showDialog(2);
    }

    final Audioplayer_1581481255_2bbcab2b19 outer;
    final AudioItem item;
}
