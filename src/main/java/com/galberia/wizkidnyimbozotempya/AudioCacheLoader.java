/*
 * Loads a saved audio cache file on the service's worker thread, turns its JSON into an
 * AudioCacheMap, and registers that map under the file's name. Each request ends with one local
 * broadcast naming the outcome, and that broadcast carries back the filename and the
 * merge-and-delete flag. The static read helper is shared with AudioCacheUpdater, which reads the
 * same file format.
 */
package com.galberia.wizkidnyimbozotempya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it under that
 * name; broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, with no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTENDED_DATA_FILENAME);
        String result;
        try {
            // The map has no delete listener. If the file holds more entries than the capacity,
            // entry() drops the oldest during readJson and deletes their files without any notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readJson(read(this, filename));
            // The map is registered only after every entry has parsed. A failed read leaves the
            // earlier registration untouched.
            AudioCacheService.registerCache(filename, map);
            result = AudioCacheService.LOADER_LOADED;
        } catch (FileNotFoundException e) {
            result = AudioCacheService.LOADER_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = AudioCacheService.LOADER_ERROR;
        }
        // The merge flag is echoed back as received, and defaults to false when absent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTENDED_DATA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTENDED_DATA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTENDED_DATA_MERGE_AND_DELETE, false)));
    }

    /**
     * The JSON object of a file in the app's files: a cache file, or a playlist file.
     */
    static JSONObject read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1. The buffer is never empty, so a 0 return cannot end
            // the loop early.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decodes as UTF-8, the same charset AudioCacheSaver.write encodes with.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
