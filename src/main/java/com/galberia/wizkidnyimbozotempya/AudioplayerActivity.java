package com.galberia.wizkidnyimbozotempya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two audio players share: the list of their playlist's tracks, which their own playlist
 * manager loads from the playlist file or, when there is none, expands from the track arrays and
 * saves; dialog 3 while a track's info is looked up, and dialog 2 that shows it.
 */
abstract class AudioplayerActivity extends AppCompatActivity {
    private final int layout;
    /**
     * tracks and trackTitles are filled together in the same order, so a list position indexes
     * both.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> trackTitles;
    String infoTitle = "";
    /**
     * The text of dialog 2, built by each player from its info fields.
     */
    String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no playlist file, so the playlist is expanded instead.
            // LOADED and EXPANDED both refill the list.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                startExpanding();
            } else {
                showTracks();
            }
        }
    };

    AudioplayerActivity(int layout) {
        this.layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        ListView list = findViewById(R.id.trackList);
        trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(tracks.get(position));
            }
        });
        IntentFilter filter = new IntentFilter();
        // Each player listens only under its own manager's prefix, so the players ignore each
        // other's broadcasts.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the result broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Lists the tracks of the playlist that the player's manager holds, by title.
     */
    final void showTracks() {
        Playlist playlist = getPlaylist();
        // Both lists are cleared first, so repeated broadcasts do not duplicate tracks. A null
        // playlist leaves the list empty.
        tracks.clear();
        trackTitles.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem track : tracks) {
                trackTitles.add(track.title);
            }
        }
    }

    /**
     * Shows dialog 3 and looks the track up off the main thread; onFailure runs on the main thread
     * when the lookup fails.
     */
    final void lookUpTrack(final AudioItem item, final TrackListener.Callback callback, final Runnable onFailure) {
        // This must run on the main thread, as showDialog does.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On success the callback gets the result. Only a false return runs onFailure.
                if (!TrackListener.lookUp(item.path, callback)) {
                    runOnUiThread(onFailure);
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setIndeterminate(true);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        // The dialog takes infoTitle and trackInfoText as they are when it is built. New text
        // shows only after removeDialog(2).
        if (id == 2) {
            AlertDialog info = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, by OK or otherwise, reports the dialog closed.
                    onTrackInfoClosed();
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    abstract String getActionPrefix();

    abstract Intent createLoadIntent();

    abstract Playlist getPlaylist();

    /**
     * Sets a new playlist and has the manager expand it from the track arrays and save it.
     */
    abstract void startExpanding();

    abstract void requestTrackInfo(AudioItem item);

    abstract void onTrackInfoClosed();
}
