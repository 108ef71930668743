/*
 * Fills the activity's track-info fields from the audio item alone, setting title and path and
 * blanking album, artist, genre and comment, then removes dialog 3 and shows dialog 2.
 */
package com.galberia.wizkidnyimbozotempya;

final class TrackDisplayRunnable implements Runnable {
    TrackDisplayRunnable(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.stopProgressUpdates();
        // Only title and path come from the item, so the other four fields are written as empty
        // strings instead of keeping earlier values.
        audioplayer.infoTitle = item.title;
        audioplayer.infoAlbum = "";
        audioplayer.infoArtist = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.applyTrackInfo();
        audioplayer.trackInfoDialogShown = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer_1581481255_2bbcab2b19 audioplayer;
    final AudioItem item;
}
