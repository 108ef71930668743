/*
 * Marks one track as downloaded in a named cache file and writes that file back. The cache is
 * taken from the registered in-memory map when there is one, or else read from disk, with a
 * missing file starting an empty map. Each handled request ends in a SAVED or ERROR local
 * broadcast that repeats all of the request's extras.
 */
package com.galberia.wizkidnyimbozotempya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME and saves that file; broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground on each start, as AudioCacheSaver does.
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than SET_DOWNLOADED is dropped silently, with no broadcast.
        if (intent == null || !AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTENDED_DATA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTENDED_DATA_KEY);
        String result = AudioCacheService.UPDATER_SAVED;
        try {
            // A registered map is changed in place, so any holder of that map also sees the new
            // entry.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // An unreadable or malformed file still falls through to the ERROR catch
                    // below; only a missing file is tolerated.
                    map.readJson(AudioCacheLoader.read(this, filename));
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Each setter calls entry(), so an unknown key is added here. Adding it can evict the
            // oldest entry and delete that entry's file.
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTENDED_DATA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = AudioCacheService.UPDATER_ERROR;
        }
        // putExtras copies every extra of the request, so receivers can tell which key and path
        // the result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
