/*
 * Takes the track info delivered for one audio item and copies it into the activity's info fields,
 * with title and path from the item and album, artist and genre from the result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.galberia.wizkidnyimbozotempya;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audioplayer_1581481255_2bbcab2b19 activity, AudioItem audioItem)
    {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.infoTitle = item.title;
        // A null result still leads to the dialog being shown, with album, artist and genre set to
        // empty strings.
        if(trackInfo != null) {
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoAlbum = "";
            audioplayer.infoArtist = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.applyTrackInfo();
        audioplayer.trackInfoDialogShown = true;
        audioplayer.stopProgressUpdates();
        audioplayer.showDialog(2);
    }

    final Audioplayer_1581481255_2bbcab2b19 audioplayer;
    final AudioItem item;
}
