/*
 * Saves the cache map registered under a filename to the app's private file of that name, then
 * broadcasts SAVED or ERROR along with the filename. Each start puts the service in the foreground
 * before any work is queued. The static write and enterForeground helpers are shared with
 * AudioCacheUpdater.
 */
package com.galberia.wizkidnyimbozotempya;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files; broadcasts SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, before super queues the intent for onHandleIntent.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTENDED_DATA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a filename with no registered map also reports ERROR.
        String result = AudioCacheService.SAVER_ERROR;
        try {
            if (map != null) {
                write(this, filename, map);
                result = AudioCacheService.SAVER_SAVED;
            }
        } catch (IOException e) {
            result = AudioCacheService.SAVER_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTENDED_DATA_FILENAME, filename));
    }

    /**
     * A service started with startForegroundService enters the foreground while it works.
     */
    static void enterForeground(Service service) {
        // The notification id comes from a resource id, and it uses the channel
        // AudioCacheService.CHANNEL_ID.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // toJson is synchronized, so the snapshot is taken under the map's lock while the
            // write happens outside it.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
