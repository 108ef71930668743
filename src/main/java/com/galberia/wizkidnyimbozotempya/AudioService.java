package com.galberia.wizkidnyimbozotempya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's audio service. The playlist managers tell it of each playlist that they load or
 * expand, and it keeps the last one as the playlist that it plays from.
 */
public class AudioService extends Service {
    /**
     * Volatile, so a playlist set on a manager's worker thread is seen on other threads. The last
     * load or expand wins.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding gives no interface; the service is only started.
        return null;
    }
}
