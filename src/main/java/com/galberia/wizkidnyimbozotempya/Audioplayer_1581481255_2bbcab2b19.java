/*
 * Player screen for one playlist, backed by its own playlist manager. On resume it starts a
 * main-thread loop that polls every 500 ms whether the manager is loading or expanding, and shows
 * or hides the loading indicator to match. The loop stops on pause and does not restart while the
 * info dialog is open. When that dialog closes, the loop starts again. A track lookup returns off
 * the main thread: tags found are posted to TrackInfoCallback, and a result without tags is posted
 * to TrackDisplayRunnable. The info fields are then joined into dialog 2's text.
 */
package com.galberia.wizkidnyimbozotempya;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An audio player whose info dialog shows a track's artist, album and genre. While it is in front,
 * its loading indicator is refreshed from its playlist manager's status.
 */
public class Audioplayer_1581481255_2bbcab2b19 extends AudioplayerActivity {
    /**
     * The manager loads from this file and also saves expanded playlists into it.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1581481255_2bbcab2b19.playlist";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The info fields are filled per lookup and joined into trackInfoText by applyTrackInfo.
     */
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * True while dialog 2 is open; the progress refresh stays stopped meanwhile.
     */
    boolean trackInfoDialogShown;
    /**
     * The message of the last failed lookup that a person should hear of.
     */
    volatile String lastErrorMessage;

    private View loadingIndicator;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again, so one post keeps the poll going until removeCallbacks clears
     * it.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            boolean loading = Audioplayer_1581481255_2bbcab2b19_PlaylistManager
                    .isLoadingOrExpanding(Audioplayer_1581481255_2bbcab2b19.this);
            loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    public Audioplayer_1581481255_2bbcab2b19() {
        super(R.layout.audioplayer_1581481255_2bbcab2b19);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingIndicator = findViewById(R.id.loadingIndicator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves polling off while dialog 2 is open. onTrackInfoClosed starts it again.
        if (!trackInfoDialogShown) {
            startProgressUpdates();
        }
    }

    @Override
    protected void onPause() {
        stopProgressUpdates();
        super.onPause();
    }

    private void startProgressUpdates() {
        // Removing first keeps at most one pending update. Without it, a second start would double
        // the polling rate.
        stopProgressUpdates();
        progressHandler.post(progressUpdate);
    }

    void stopProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdate);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1581481255_2bbcab2b19_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1581481255_2bbcab2b19_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581481255_2bbcab2b19_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void startExpanding() {
        // The empty playlist is set before the service starts, so showTracks finds this playlist
        // while expansion fills it.
        Audioplayer_1581481255_2bbcab2b19_PlaylistManager.setLoadedPlaylist(
                new Playlist("Audioplayer_1581481255_2bbcab2b19", getTitle().toString()));
        // The manager gets the resource ids of the four track arrays, the file to save to, and the
        // flag to save once done.
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, this,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager.class)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.audioplayer_1581481255_2bbcab2b19_files)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.audioplayer_1581481255_2bbcab2b19_titles)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.audioplayer_1581481255_2bbcab2b19_descriptions)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.audioplayer_1581481255_2bbcab2b19_track_types)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        lookUpTrack(item, new TrackLoadListener(this, item), new TrackInfoErrorRunnable(this));
    }

    /**
     * Called off the main thread with a lookup's result: the tags found, or the track's own details
     * when it has none.
     */
    void handleTrackResult(final AudioItem item, final TrackItemResult result) {
        // Tags found go to TrackInfoCallback. A result without tags shows the track's own details
        // through TrackDisplayRunnable. Both run on the main thread.
        if (result.trackInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(Audioplayer_1581481255_2bbcab2b19.this, item).onTrackInfo(result.trackInfo);
                }
            });
        } else {
            runOnUiThread(new TrackDisplayRunnable(this, item));
        }
    }

    /**
     * Clears only the fields. trackInfoText keeps its old text until applyTrackInfo runs.
     */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoPath = "";
    }

    /**
     * Puts the info fields into the text of dialog 2, which is built anew when next shown.
     */
    void applyTrackInfo() {
        // Joins the five labelled lines. trim drops whitespace left at either end of the result.
        trackInfoText = (TrackInfo.line(this, R.string.track_info_artist, infoArtist)
                + TrackInfo.line(this, R.string.track_info_album, infoAlbum)
                + TrackInfo.line(this, R.string.track_info_genre, infoGenre)
                + TrackInfo.line(this, R.string.track_info_text, infoComment)
                + TrackInfo.line(this, R.string.track_info_source, infoPath)).trim();
        // showDialog reuses a dialog it has already built, so removing dialog 2 makes
        // onCreateDialog build it again with the new text.
        removeDialog(2);
    }

    @Override
    void onTrackInfoClosed() {
        // Closing the dialog resumes polling at once.
        trackInfoDialogShown = false;
        startProgressUpdates();
    }
}
