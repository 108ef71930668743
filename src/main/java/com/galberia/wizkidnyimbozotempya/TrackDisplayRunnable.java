package com.galberia.wizkidnyimbozotempya;

/**
 * This shows the info dialog using only the item's title and path, with no album, artist or genre.
 */
final class TrackDisplayRunnable implements Runnable {
    TrackDisplayRunnable(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Progress updates are stopped here before the fields change, whereas TrackInfoCallback
        // stops them afterwards.
        outer.stopProgressUpdates();
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.applyTrackInfo();
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1581481255_2bbcab2b19 outer;
    final AudioItem item;
}
