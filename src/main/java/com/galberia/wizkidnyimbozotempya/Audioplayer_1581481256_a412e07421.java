package com.galberia.wizkidnyimbozotempya;

import android.app.Dialog;
import android.content.Intent;

/**
 * An audio player whose info dialog shows a track's artist, album and year, and its description.
 */
public class Audioplayer_1581481256_a412e07421 extends AudioplayerActivity {
    static final String PLAYLIST_FILENAME = "Audioplayer_1581481256_a412e07421.playlist";

    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoNotes = "";
    String infoDescription = "";
    /**
     * True while dialog 2 shows a requested track's info; a dialog 2 restored without one is not
     * built.
     */
    boolean trackInfoRequested;
    /**
     * The message of the last failed lookup that a person should hear of.
     */
    volatile String trackInfoError;

    public Audioplayer_1581481256_a412e07421() {
        super(R.layout.audioplayer_1581481256_a412e07421);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581481256_a412e07421_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1581481256_a412e07421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581481256_a412e07421_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void startExpanding() {
        // The playlist is set before the expand starts, so getPlaylist is not null while the
        // manager fills it.
        Audioplayer_1581481256_a412e07421_PlaylistManager.setCurrentPlaylist(
                new Playlist("Audioplayer_1581481256_a412e07421", getTitle().toString()));
        // Because SAVE_AFTER_EXPANDING is set, the playlist is saved to PLAYLIST_FILENAME, so a
        // later start loads it instead of expanding.
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, this,
                Audioplayer_1581481256_a412e07421_PlaylistManager.class)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.audioplayer_1581481256_a412e07421_files)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.audioplayer_1581481256_a412e07421_titles)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.audioplayer_1581481256_a412e07421_descriptions)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.audioplayer_1581481256_a412e07421_track_types)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1581481256_a412e07421_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // The listener gets the lookup's result; the failure runnable runs on the main thread.
        lookUpTrack(item, new ItemTrackListener(this, item), new ShowTrackInfoFailureRunnable(this));
    }

    /**
     * Called off the main thread with a lookup's result: the tags found, or the track's own details
     * when it has none.
     */
    void onTrackItemResult(final AudioItem item, final TrackItemResult result) {
        // Both branches move to the main thread, since they change fields and dialogs that the
        // main thread shows.
        if (result.trackInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ItemTrackInfoListener(Audioplayer_1581481256_a412e07421.this, item).onTrackInfo(result.trackInfo);
                }
            });
        } else {
            runOnUiThread(new ShowTrackInfoRunnable(this, item));
        }
    }

    void resetTrackInfo() {
        // infoTitle belongs to the base class and is read when dialog 2 is built.
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoNotes = "";
        infoDescription = "";
    }

    /**
     * Puts the info fields into the text of dialog 2.
     */
    void updateTrackInfo() {
        // Notes and description both use the track_info_text label. This does not drop dialog 2,
        // so prepareTrackInfoDialog must follow for a shown dialog to get the new text.
        trackInfoText = (TrackInfo.line(this, R.string.track_info_artist, infoArtist)
                + TrackInfo.line(this, R.string.track_info_album, infoAlbum)
                + TrackInfo.line(this, R.string.track_info_year, infoYear)
                + TrackInfo.line(this, R.string.track_info_text, infoNotes)
                + TrackInfo.line(this, R.string.track_info_text, infoDescription)).trim();
    }

    /**
     * Drops the dialog 2 shown before, so that it is built anew with the current info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // trackInfoRequested starts false in a recreated activity, so a saved dialog 2 is not
        // restored. While it is false, showDialog(2) shows nothing.
        if (id == 2 && !trackInfoRequested) {
            return null;
        }
        return super.onCreateDialog(id);
    }

    @Override
    void onTrackInfoClosed() {
        // Clearing the flag on dismissal stops dialog 2 from being built again until a new
        // request.
        trackInfoRequested = false;
    }
}
