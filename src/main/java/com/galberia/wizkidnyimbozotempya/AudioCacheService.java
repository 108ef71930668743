/*
 * Keeps one audio cache map current, keyed by a cache filename, and runs its downloads, saves and
 * loads through helper services whose replies come back as local broadcasts. Requests reach it
 * through onStartCommand or the binder; download() enters the foreground and counts one active
 * start, and the downloader and updater receivers count it back down, so the last outcome saves a
 * changed map and leaves the foreground. Selecting another cache saves the outgoing map under its
 * own name and loads the new one, and the loader's reply swaps the loaded map in. Maps are shared
 * by filename through a static registry: startSaver fills it before starting the saver, and the
 * loader handler reads it back. Two timestamps, stamped on load and on every status change, decide
 * whether a save is needed.
 */
package com.galberia.wizkidnyimbozotempya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers, onStartCommand and the public methods share the plain fields below.
 * LocalBroadcastManager delivers on the main looper, so a broadcast is handled after the method
 * that caused it has returned.
 */
public class AudioCacheService extends Service implements StatusCallback
{
    /**
     * Set in onCreate and used to repost the foreground notification with download progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so setContentText and setProgress change
     * the shared builder and carry over into the next notification built from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification channel of the cache services' notifications.
     */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Both the startup notification and the progress notifications use the same id, so progress
     * updates replace the notification that startForeground put up.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Each increment must be matched by one decrement, either in settleForeground or in a
        // receiver branch. A start that is never settled keeps the service in the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Number of foreground starts from download() that are not yet settled. Every decrement site
     * clamps it back to 0 if it goes below.
     */
    private int activeDownloads = 0;

    /**
     * Cache names can be kept accessible
     */
    private static Map<String, AudioCacheMap> cachesByName = null;

    /*
     * Register a cache with a given id, so it can be accessed
     */
    public static void registerCache(String cacheId, AudioCacheMap map)
    {
        // Null or empty ids are ignored, so nothing is ever registered or removed under them.
        if (cacheId == null || cacheId.length() <= 0) return;
        // Created lazily on the first registration. A ConcurrentHashMap accepts neither null keys
        // nor null values, and the checks around this line keep both out.
        if (AudioCacheService.cachesByName == null) AudioCacheService.cachesByName = new ConcurrentHashMap<>();
        // Passing a null map removes the id, so registerCache(id, null) works as an unregister.
        if (map != null) AudioCacheService.cachesByName.put(cacheId, map);
        else AudioCacheService.cachesByName.remove(cacheId);
    }

    /**
     * Retrieve a cache by ID
     */
    public static AudioCacheMap getCache(String cacheId)
    {
        // Returns null for a null or empty id, and also before anything has been registered.
        if (cacheId == null || cacheId.length() <= 0) return null;
        // The registry stays null until the first registerCache call, so lookups before that find
        // nothing.
        if (AudioCacheService.cachesByName == null) return null;
        return AudioCacheService.cachesByName.get(cacheId);
    }

    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The filename of the file being saved...
     */
    private String savingFileName;

    /**
     * The saver receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The filename of the file being loaded...
     */
    private String loadingFileName;

    /**
     * The loader receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    public final void setEntrySize(String key, int newSize)
    {
        // These setters write to whichever map is current. After onDestroy sets cache to null they
        // do nothing.
        if (cache != null) cache.setSize(key, newSize);
    }

    public final void setEntryStatusAt(String key, int index, CacheItem.CacheItemStatus status)
    {
        if (cache != null) cache.setStatusAt(key, index, status);
    }

    public final void setEntryStatus(String key, CacheItem.CacheItemStatus status)
    {
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setEntryFlag(String key, boolean isDownloaded)
    {
        if (cache != null) cache.setDownloaded(key, isDownloaded);
    }

    /**
     * The same value is passed to every AudioCacheMap this service creates: the field initializer,
     * onCreate and switchCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * lastLoadTime and lastSaveTime together act as a dirty flag (see hasUnsavedChanges). Status
     * changes also stamp lastLoadTime, so any change after the last save started counts as unsaved.
     */
    private long lastLoadTime;
    /**
     * Copied from saveStartTime when the saver reports SAVED, not from the finish time. Example: a
     * save starts at 100, a status change stamps lastLoadTime at 150 and SAVED arrives at 200.
     * lastSaveTime becomes 100 and 150 > 100, so the change made during the save still counts as
     * unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver is started, and read only by the SAVED handler.
     */
    private long saveStartTime;

    /**
     * Filename for the current cache
     */
    private String currentFileName = "";

    /**
     * Filename for any pending cache
     */
    private String pendingFileName = "";

    /**
     * Receiver for the file downloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Events are matched by URI. A URI is handled when the broadcast names the current cache
         * file or when the current map already has the URI as an entry.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrent = false;
            String currentFile = intent.getStringExtra(EXTENDED_DATA_AUDIO_CACHE_FILENAME);
            // isCurrent is true only when the broadcast carries exactly the current cache
            // filename. A missing filename counts as another cache.
            if (currentFile != null && currentFile.equals(currentFileName)) isCurrent = true;

            if (FILE_DOWNLOADER_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                // A DOWNLOADING event for a URI that belongs to another cache and is unknown to
                // the current map is dropped before it reaches the map, the pending set or
                // clients.
                if (!isCurrent && !cache.hasEntry(fromUri)) return;

                String toPath = intent.getStringExtra(EXTENDED_DATA_TO_PATH);
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                // download() has already added the URI, so this usually re-adds it. Adding to a
                // set twice changes nothing.
                addPendingDownload(fromUri);

                broadcastDownloading(fromUri, toPath);
            }

            if (FILE_DOWNLOADER_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                // The map is updated only for current or known URIs. The forwarding step below
                // runs in either case.
                if (isCurrent || cache.hasEntry(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTENDED_DATA_TO_PATH);

                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTENDED_DATA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTENDED_DATA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // Autoplay fires only after the file is marked downloaded. A
                                // PendingIntent cancelled by its owner is silently skipped.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Do nothing
                            }
                        }
                    }

                    // Worked out before the URI is removed below. isPending reads the set that the
                    // next lines clear.
                    boolean wasRequested = isCurrent || isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped once empty. isPending and addPendingDownload both
                        // handle the null.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads started here, or broadcast as the current cache, give back
                    // their foreground count. The inline steps match settleForeground.
                    if (wasRequested)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download broadcast under another cache file, SET_DOWNLOADED is sent to
                // AudioCacheUpdater so that file's map records it. The updater's SAVED, CANCELLED
                // and ERROR replies are handled by AudioCacheUpdaterReceiver. If the current map
                // also knew the URI, both maps are updated.
                if(!isCurrent)
                {
                    String toPath = intent.getStringExtra(EXTENDED_DATA_TO_PATH);
                    // The forward needs a non-empty cache filename, URI and target path. If any is
                    // missing, nothing is sent.
                    if (currentFile != null && !currentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                        toPath != null && !toPath.isEmpty())
                    {
                        Intent updateIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(),
                            AudioCacheUpdater.class);
                        // All downloader extras are copied first, including the autoplay ones.
                        // Then the filename, key and path are set under the names the updater
                        // reads.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(EXTENDED_DATA_AUDIO_CACHE_FILENAME, currentFile);
                        updateIntent.putExtra(EXTENDED_DATA_KEY, fromUri);
                        updateIntent.putExtra(EXTENDED_DATA_PATH, toPath);
                        // ContextCompat calls startForegroundService on Android 8 and later and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

                return;
            }

            if (FILE_DOWNLOADER_PROGRESS.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasEntry(fromUri)) return;

                // Both sizes default to 0 when the extra is absent.
                long progressBytes = intent.getLongExtra(EXTENDED_DATA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTENDED_DATA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTENDED_DATA_TO_PATH);

                String filename = "";
                if (toPath != null)
                {
                    // Takes the last path segment and tries forward slashes before backslashes.
                    // Example: "/files/audio/track.mp3" gives "track.mp3", and a path with neither
                    // separator is used whole.
                    int idx = toPath.lastIndexOf('/');
                    if (idx < 0) idx = toPath.lastIndexOf('\\');
                    if (idx >= 0) filename = toPath.substring(idx + 1);
                    else filename = toPath;
                }

                // Progress posts only change the notification. They leave the map and
                // activeDownloads untouched and do not broadcast to clients.
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)totalBytes, (int)progressBytes, false).build();

                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            // A cancel sets the status to CANCELLED and settles the foreground count, but sends no
            // client broadcast of its own.
            if (FILE_DOWNLOADER_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasEntry(fromUri)) return;

                cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                boolean wasRequested = isCurrent || isPending(fromUri);

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                if (wasRequested)
                {
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // An error sets ERROR on the entry, sends an error broadcast that depends on whether a
            // message came, then settles like the other outcomes.
            if (FILE_DOWNLOADER_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasEntry(fromUri)) return;

                cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                String errorMessage = intent.getStringExtra(EXTENDED_DATA_ERROR_MESSAGE);
                if (errorMessage != null && !errorMessage.isEmpty()) broadcastErrorForFile(errorMessage);
                else broadcastError();

                boolean wasRequested = isCurrent || isPending(fromUri);

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                if (wasRequested)
                {
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receiver for any updates in a cache that is not the "current" cache
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * These replies concern downloads that were forwarded to the updater because the
         * DOWNLOADED broadcast named another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_KEY);
                if (fromUri == null || fromUri.length() <= 0) return;

                String toPath = intent.getStringExtra(EXTENDED_DATA_PATH);

                boolean autoplay = intent.getBooleanExtra(EXTENDED_DATA_AUTOPLAY, false);
                if (autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTENDED_DATA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Ignore
                        }
                    }
                }

                // A URI is still pending here when the DOWNLOADED handler skipped the current map:
                // the broadcast named another file and the map had no entry. In that case this
                // reply is what settles the foreground start.
                if (isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                else broadcastDownloaded(fromUri, toPath);

                return;
            }

            if (UPDATER_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_KEY);
                if (fromUri == null || fromUri.length() <= 0) return;
                // Cancel and error replies only settle pending URIs. Clients hear nothing from
                // this receiver for these actions.
                if (isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if (UPDATER_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTENDED_DATA_KEY);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * One save is tracked at a time, through savingFileName. Replies for any other filename are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;
                // A successful save is the only place lastSaveTime moves forward, which clears the
                // dirty state worked out by hasUnsavedChanges.
                lastSaveTime = saveStartTime;
                broadcastCacheSaved(filename);
                // Clearing the name lets the next startSaver call for the same file go ahead,
                // since startSaver refuses a filename that is already saving.
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if (SAVER_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;
                // lastSaveTime is left unchanged, so the map still counts as unsaved and the next
                // saveCacheIfChanged tries again.
                broadcastCacheCancelled(filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if (SAVER_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;
                // As with a cancel, lastSaveTime stays where it was and the change remains
                // pending.
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                if (filename == null || filename.length() <= 0) return;

                // The flag, set by mergeAndDeleteCache, separates merge loads from ordinary loads
                // of the selected cache.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTENDED_DATA_MERGE_AND_DELETE, false);

                if (mergeAndDelete)
                {
                    boolean merged = false;
                    // A merge load of the current file itself is not merged.
                    if (!filename.equals(currentFileName))
                    {
                        // The loaded map is found by filename in the registry. If none is
                        // registered, nothing is merged and no LOADED broadcast is sent.
                        AudioCacheMap loadedCache = getCache(filename);
                        if (loadedCache != null)
                        {
                            loadedCache.deleteListener = deleteListener;
                            loadedCache.statusListener = cacheStatusListener;
                            // The current map's entries are merged into the loaded map, which then
                            // becomes current. The merge is skipped when both are the same object.
                            if (loadedCache != cache && cache != null) loadedCache.merge(cache);
                            cache = loadedCache;
                            // The merged map is registered under the current filename, not the
                            // loaded one, so later saves and lookups of the current name reach it.
                            // currentFileName does not change.
                            registerCache(currentFileName, cache);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The merged file is deleted there in the background, and
                            // the result is ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if(file.exists())
                            {
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleteResult(boolean isDeleted)
                                    {
                                        // Do nothing
                                    }
                                }).execute(path);
                            }

                            // Flagging the name makes any later mergeAndDeleteCache call for it
                            // return early, so a merged file is not loaded again.
                            markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cachesByName != null) AudioCacheService.cachesByName.remove(filename);

                            merged = true;
                        }
                    }

                    if (merged)
                    {
                        // Stamping lastLoadTime marks the merged map as unsaved, so the next
                        // saveCacheIfChanged writes it under the current name.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastCacheLoaded(filename);
                    }
                }
                else
                {
                    // An ordinary load is applied only if its file is still selected. A result for
                    // a cache the user has already left is dropped.
                    if(filename.equals(currentFileName))
                    {
                        // If the loader has registered a different map under this name, that map
                        // takes in the interim map's entries and becomes current. If the registry
                        // still holds the interim map from switchCache, the merge is skipped
                        // because the two are the same object.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName)) pendingFileName = "";
                        lastLoadTime = System.currentTimeMillis();
                        broadcastCacheLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if (LOADER_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // A cancel counts only for the file currently loading, and clearing the name
                // allows the same file to be loaded again.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCacheCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // Read once here for the two remaining actions, FILE_NOT_FOUND and ERROR.
            String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
            boolean mergeAndDelete = intent.getBooleanExtra(EXTENDED_DATA_MERGE_AND_DELETE, false);

            if (LOADER_FILE_NOT_FOUND.equals(action))
            {
                // A missing file on an ordinary load becomes a client error. On a merge load the
                // name is flagged instead, so it is not tried again. markNotFound ignores a null
                // name.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                else if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
            }
            else if (LOADER_ERROR.equals(action))
            {
                // Errors from merge loads, or for files no longer loading, produce no broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                // Otherwise ignore it
            }
        }
    }

    /**
     * Same as download with no forced refetch and no autoplay.
     */
    public final boolean downloadFile(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * True only while a URI added by download() or DOWNLOADING has not yet been settled by one of
     * the outcome handlers.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Set of pending downloads
     */
    private Set<String> pendingDownloads;

    /**
     * The set is created lazily and set back to null when it empties.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Save the current cache out to a file
     */
    private void saveFile(String filename)
    {
        // Nothing happens if the name is empty, the map is null, or this same file is already
        // saving.
        startSaver(filename, cache);
    }

    /**
     * The name must not be null, because length() is called on it directly. An empty name returns
     * at once.
     */
    public final void mergeAndDeleteCache(String cacheFileName)
    {
        if (cacheFileName.length() <= 0) return;
        boolean fileNotFoundMarked = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        // The "notfound_" key matches the one written by markNotFound. Names flagged there are
        // skipped here.
        if (prefs != null) fileNotFoundMarked = prefs.getBoolean("notfound_" + cacheFileName, false);
        if (fileNotFoundMarked) return;
        if (!cacheFileName.equals(currentFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTENDED_DATA_FILENAME, cacheFileName);
            loaderIntent.putExtra(EXTENDED_DATA_MERGE_AND_DELETE, true);
            // Started with plain startService. The reply is routed to the merge branch of
            // AudioCacheLoaderReceiver by the merge flag it carries.
            startService(loaderIntent);
        }
    }

    /**
     * Kick off a load of the filename unless it is already being loaded
     */
    final void startLoader(String filename)
    {
        // A second request for a file that is already loading is ignored. loadingFileName is
        // cleared by the loaded, cancelled, not-found and error handlers.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
            // Set before the service starts, so the loader's reply can be matched against it.
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Static, with an explicit context, so it can be called from the anonymous receivers and from
     * outside an instance method.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The key format must stay the same as the one read in mergeAndDeleteCache.
                    // apply() writes asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheToSave)
    {
        // A save of a file that is already saving is refused. Changes made meanwhile wait for a
        // later save, since lastSaveTime stays older than them.
        if(filename != null && filename.length() > 0 && cacheToSave != null && !filename.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so
            // getCache(filename) returns exactly the map being saved.
            registerCache(filename, cacheToSave);
            saverIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
            savingFileName = filename;
            // Taken before the saver starts, so any status change after this moment is newer than
            // the lastSaveTime that SAVED will set.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no registered map, a fresh map becomes current straight away and a load is started;
     * for a loader result or the first selection it takes the outgoing cache's entries. The LOADED
     * broadcast later swaps in the loaded map.
     */
    private void switchCache(String filename, boolean fromLoader)
    {
        AudioCacheMap registeredCache = getCache(filename);
        if (registeredCache == null)
        {
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Only loader results and the first selection keep the outgoing entries. An ordinary
            // switch starts the new cache empty until its load arrives.
            if (fromLoader && outgoing != null) cache.merge(outgoing);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself when the loader result
            // is already current.
            if (fromLoader && cache != null && registeredCache != cache) registeredCache.merge(cache);
            cache = registeredCache;
        }
        // Set after startLoader but before any loader broadcast can be delivered, so the LOADED
        // handler's comparison with currentFileName matches.
        currentFileName = filename;
    }

    public final void selectCache(String cacheFileName)
    {
        // The name must not be null. An empty name does nothing.
        if (cacheFileName.length() <= 0) return;
        if (cache != null)
        {
            // Selecting the cache that is already current is a no-op, so nothing is saved or
            // reloaded.
            if (cacheFileName.equals(currentFileName)) return;
            // With no current name, the unnamed map's entries move into the selected cache and
            // nothing is saved, since there is no name to save under.
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(cacheFileName, true);
                return;
            }
            // Example: current "a" with map A, then selectCache("b"). A is registered and saved as
            // "a", and switchCache("b", false) either reuses a registered "b" or creates an empty
            // one and loads it.
            registerCache(currentFileName, cache);
            saveFile(currentFileName);
        }
        // Also reached when cache is null, which switches without saving anything.
        switchCache(cacheFileName, false);
    }

    /**
     * Unsaved when the last load or status change is newer than the start of the last successful
     * save. Both start at 0, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastLoadTime > lastSaveTime);
    }

    private void saveCacheIfChanged()
    {
        // Saves under currentFileName. With no current name startSaver does nothing, and the dirty
        // state stays as it was.
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, cache);
        }
    }

    final void broadcastCacheLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CACHE_LOADED);
        // Every client broadcast carries CATEGORY_DEFAULT, which the receivers here also add to
        // their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CACHE_LOAD_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only error broadcast that carries both the entry key and a readable message.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_ERROR_MESSAGE, message);
        intent.putExtra(EXTENDED_DATA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the argument in the FILE extra and sets no message extra.
     */
    private void broadcastErrorForFile(String file)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra, for failures not tied to an entry.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Declared before cache so the field initializer below receives a non-null listener. Java runs
     * field initializers in the order they appear.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean success)
        {
            // On failure, the entry key goes out as the file and the message is built from the
            // unable_to_delete_file string with the path.
            if(success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * cacheStatusListener is declared after this line, so this first map gets its status listener
     * only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * If set, called after the status broadcast with the same key and status.
     */
    private StatusCallback.StatusListener statusListener;

    private StatusCallback.StatusListener cacheStatusListener = new StatusCallback.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status)
        {
            // Every status change stamps lastLoadTime, which is what marks the map as unsaved for
            // hasUnsavedChanges.
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, which Enum.valueOf turns back into the status.
            intent.putExtra(EXTENDED_DATA_STATUS, status.name());
            intent.putExtra(EXTENDED_DATA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once with a low-key ongoing style. Callers set the text and progress each time
        // before build().
        if(notificationBuilder == null)
        {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on. NotificationCompat ignores the
        // channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the NONE placeholder, is replaced so the service always starts with a
        // usable map.
        if (cache == null || cache == AudioCacheMap.NONE) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Attached here because the field initializer ran before cacheStatusListener was assigned.
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered once, and the null checks stop double
        // registration. onDestroy unregisters them and sets them back to null.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);

            downloaderIntentFilter.addAction(FILE_DOWNLOADER_DOWNLOADING);
            downloaderIntentFilter.addAction(FILE_DOWNLOADER_PROGRESS);
            downloaderIntentFilter.addAction(FILE_DOWNLOADER_CANCELLED);
            downloaderIntentFilter.addAction(FILE_DOWNLOADER_ERROR);
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter(SAVER_SAVED);

            saverIntentFilter.addAction(SAVER_CANCELLED);
            saverIntentFilter.addAction(SAVER_ERROR);

            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // Cleared with the new registration so no stale name blocks the first save.
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter(LOADER_LOADED);

            loaderIntentFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderIntentFilter.addAction(LOADER_CANCELLED);
            loaderIntentFilter.addAction(LOADER_ERROR);

            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            // Cleared with the new registration so no stale name blocks the first load.
            loadingFileName = "";
        }

        if(updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_SAVED);

            updaterIntentFilter.addAction(UPDATER_CANCELLED);
            updaterIntentFilter.addAction(UPDATER_ERROR);

            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    public final String getCacheDirectory()
    {
        // These getters return "", false or CacheItem.empty() once onDestroy has set cache to
        // null.
        if(cache != null) return cache.getDirectory();
        return "";
    }

    public final String getFileName(String fromUri)
    {
        if(cache != null) return cache.getFileName(fromUri);
        return "";
    }

    public final String getFilePath(String fromUri)
    {
        if(cache != null) return cache.getPath(fromUri);
        return "";
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if(cache != null) return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isEntryKnown(String fromUri)
    {
        if(cache != null) return cache.hasEntry(fromUri);
        return false;
    }

    public final boolean isDownloaded(String fromUri)
    {
        if(cache != null) return cache.isDownloaded(fromUri);
        return false;
    }

    public final boolean deleteCachedFile(String fromUri)
    {
        if(cache == null) return false;
        if(fromUri == null || fromUri.length() <= 0) return false;
        // Returns false with no network, even for a file that exists locally.
        if(!NetworkUtil.isAvailable()) return false;
        // Only entries flagged as downloaded can be deleted. Other entries return false.
        if(!cache.isDownloaded(fromUri)) return false;

        final String path = cache.getPath(fromUri);
        // With a stored path, an existing file is deleted in the background and the entry is reset
        // in the callback. If the file is already gone, the entry is reset at once. With an empty
        // path, nothing changes.
        if(path != null && path.length() > 0)
        {
            if (new File(path).exists())
            {
                new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean isDeleted)
                    {
                        if (isDeleted)
                        {
                            // The entry is reset only after a successful delete, so a failed
                            // delete leaves it marked as downloaded.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else
            {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            }
        }

        // True means a deletion was started or the entry reset, not that the file is gone yet.
        return true;
    }

    public final void cancelDownload(String fromUri)
    {
        if(cache == null) return;
        if(fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
        // Only QUEUED and DOWNLOADING entries can be cancelled. Any other status returns without
        // contacting the downloader.
        if(status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING) return;

        // The outcome comes back as FILE_DOWNLOADER_CANCELLED, and that handler gives back the
        // foreground count.
        Intent cancelIntent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        cancelIntent.putExtra(EXTENDED_DATA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(EXTENDED_DATA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(cancelIntent);
    }

    public final boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already pending returns true at once and takes no new foreground count, so
        // each pending download is counted once.
        if(isPending(fromUri)) return true;

        // Foreground is entered before any checks because callers may start this service with
        // startForegroundService. Every path that does not return at the pending check adds one to
        // activeDownloads: a queued download settles it when the downloader reports back, every
        // other path before it returns.
        Notification startupNotification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(startupNotification);

        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!forceDownload && cache.isDownloaded(fromUri))
            {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                // A download flag whose file is missing falls through to a fresh download instead
                // of reporting the entry as cached.
                if (file.exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    settleForeground();
                    return true;
                }
            }
            // With no network, the request ends at the settle below and returns false.
            if (NetworkUtil.isAvailable())
            {
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                File dirObject = new File(cache.getDirectory());
                // The cache directory is created before the path is assigned, so the downloader
                // has a place to write.
                dirObject.mkdirs();
                String toPath = cache.createPath(fromUri);
                // The new path is stored in the map first, and the intent reads it back from
                // there.
                cache.setPath(fromUri, toPath);
                Intent checkIntent = new Intent(this, FileDownloader.class);
                checkIntent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
                checkIntent.putExtra(EXTENDED_DATA_TO_PATH, cache.getPath(fromUri));
                checkIntent.putExtra(EXTENDED_DATA_ACCEPT_HEADER, "audio/*");
                checkIntent.putExtra(EXTENDED_DATA_AUTOPLAY, autoplay);
                checkIntent.putExtra(EXTENDED_DATA_AUDIO_CACHE_FILENAME, currentFileName);
                checkIntent.putExtra(EXTENDED_DATA_TIMESTAMP, System.currentTimeMillis());
                if(autoplayIntent != null) checkIntent.putExtra(EXTENDED_DATA_AUTOPLAY_INTENT, autoplayIntent);
                checkIntent.putExtra(EXTENDED_DATA_OVERWRITE, false);
                // HTML responses are listed as unacceptable, so a page served in place of audio is
                // not accepted as the file.
                ArrayList<String> unacceptableList = new ArrayList<String>();
                unacceptableList.add("text/html");
                checkIntent.putStringArrayListExtra(EXTENDED_DATA_UNACCEPTABLE_MIME_TYPES, unacceptableList);
                startService(checkIntent);
                // Added after the downloader starts. Its DOWNLOADED, CANCELLED or ERROR reply
                // removes the URI again.
                addPendingDownload(fromUri);
                return true;
            }
        }

        // Reached with a null map, an empty URI, or no network. The start is settled right away
        // and false is returned.
        settleForeground();
        return false;
    }

    /**
     * Settles one foreground start; the last one saves the changed cache and leaves the
     * foreground.
     */
    private void settleForeground()
    {
        // Does the same steps that the receiver branches repeat inline.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so replies sent after this point do not reach a service
        // that is being torn down.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver does nothing without a map. The
        // saver's reply is no longer received here.
        saveCacheIfChanged();

        if(cache != null)
        {
            // The map may stay in the static registry after the service is gone, so its listeners
            // are detached to stop callbacks into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. A null intent or a null action throws here.
        final String action = intent.getAction();
        // START only brings the service up and does not touch the cache.
        if (action.equals(ACTION_START)) return START_NOT_STICKY;
        if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
            // With no filename given, the current cache name is used. If both are empty, saveFile
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra(EXTENDED_DATA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the file is saved regardless of the timestamps.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
            // With no filename given, the current cache is loaded again, unless that name is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTENDED_DATA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTENDED_DATA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTENDED_DATA_AUTOPLAY_INTENT);
            // OVERWRITE is passed as forceDownload. download() calls startForeground before any
            // check, which covers a start made with startForegroundService.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTENDED_DATA_FROM_URI);
            // The result is ignored. Clients learn the outcome from the DELETED or ERROR
            // broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * AudioCacheService actions
     */
    public static final String ACTION_START = "com.galberia.wizkidnyimbozotempya.AudioCache.action.START";
    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = "com.galberia.wizkidnyimbozotempya.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.galberia.wizkidnyimbozotempya.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.galberia.wizkidnyimbozotempya.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.galberia.wizkidnyimbozotempya.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.galberia.wizkidnyimbozotempya.AudioCache.action.DELETE";
    /**
     * Sent to the updater and the downloader, not handled by this service.
     */
    static final String ACTION_SET_DOWNLOADED = "com.galberia.wizkidnyimbozotempya.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.galberia.wizkidnyimbozotempya.FileDownloader.action.CANCEL";

    /**
     * Actions of the broadcasts this service sends to clients.
     */
    public static final String ACTION_DOWNLOADING = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.ERROR";
    public static final String ACTION_CACHE_LOADED = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.LOADED";
    public static final String ACTION_CACHE_LOAD_CANCELLED = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.CANCELLED";

    public static final String ACTION_CACHE_SAVED = "com.galberia.wizkidnyimbozotempya.AudioCache.broadcast.SAVED";

    /**
     * Broadcasts received from the downloader, saver, loader and updater services
     */
    static final String FILE_DOWNLOADER_DOWNLOADED = "com.galberia.wizkidnyimbozotempya.FileDownloader.broadcast.DOWNLOADED";
    static final String FILE_DOWNLOADER_DOWNLOADING = "com.galberia.wizkidnyimbozotempya.FileDownloader.broadcast.DOWNLOADING";
    static final String FILE_DOWNLOADER_PROGRESS = "com.galberia.wizkidnyimbozotempya.FileDownloader.broadcast.PROGRESS";
    static final String FILE_DOWNLOADER_CANCELLED = "com.galberia.wizkidnyimbozotempya.FileDownloader.broadcast.CANCELLED";
    static final String FILE_DOWNLOADER_ERROR = "com.galberia.wizkidnyimbozotempya.FileDownloader.broadcast.ERROR";

    /**
     * Saver reply actions, handled by AudioCacheSaverReceiver.
     */
    static final String SAVER_SAVED = "com.galberia.wizkidnyimbozotempya.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.galberia.wizkidnyimbozotempya.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_ERROR = "com.galberia.wizkidnyimbozotempya.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader reply actions, handled by AudioCacheLoaderReceiver.
     */
    static final String LOADER_LOADED = "com.galberia.wizkidnyimbozotempya.AudioCacheLoader.broadcast.LOADED";
    static final String LOADER_FILE_NOT_FOUND = "com.galberia.wizkidnyimbozotempya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.galberia.wizkidnyimbozotempya.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_ERROR = "com.galberia.wizkidnyimbozotempya.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater reply actions, handled by AudioCacheUpdaterReceiver.
     */
    static final String UPDATER_SAVED = "com.galberia.wizkidnyimbozotempya.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.galberia.wizkidnyimbozotempya.AudioCacheUpdater.broadcast.CANCELLED";
    static final String UPDATER_ERROR = "com.galberia.wizkidnyimbozotempya.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Public extras that clients put on requests and read from broadcasts.
     */
    public static final String EXTENDED_DATA_FROM_URI = "com.galberia.wizkidnyimbozotempya.extra.FROM_URI";
    public static final String EXTENDED_DATA_OVERWRITE = "com.galberia.wizkidnyimbozotempya.extra.OVERWRITE";
    public static final String EXTENDED_DATA_AUTOPLAY = "com.galberia.wizkidnyimbozotempya.extra.AUTOPLAY";
    public static final String EXTENDED_DATA_AUTOPLAY_INTENT = "com.galberia.wizkidnyimbozotempya.extra.AUTOPLAY_INTENT";
    public static final String EXTENDED_DATA_TO_PATH = "com.galberia.wizkidnyimbozotempya.extra.TO_PATH";
    public static final String EXTENDED_DATA_FILENAME = "com.galberia.wizkidnyimbozotempya.extra.FILENAME";
    public static final String EXTENDED_DATA_STATUS = "com.galberia.wizkidnyimbozotempya.extra.STATUS";
    public static final String EXTENDED_DATA_ERROR_MESSAGE = "com.galberia.wizkidnyimbozotempya.extra.ERROR_MESSAGE";
    public static final String EXTENDED_DATA_ONLY_IF_CHANGED = "com.galberia.wizkidnyimbozotempya.extra.ONLY_IF_CHANGED";
    public static final String EXTENDED_DATA_MERGE_AND_DELETE = "com.galberia.wizkidnyimbozotempya.extra.MERGE_AND_DELETE";

    /**
     * Carries the entry key in status and error broadcasts, or an empty string for errors not tied
     * to an entry.
     */
    private static final String EXTENDED_DATA_FILE = "com.galberia.wizkidnyimbozotempya.extra.FILE";
    /**
     * Names the cache file a download belongs to. The downloader handlers compare it with
     * currentFileName.
     */
    static final String EXTENDED_DATA_AUDIO_CACHE_FILENAME = "com.galberia.wizkidnyimbozotempya.extra.AUDIO_CACHE_FILENAME";
    static final String EXTENDED_DATA_KEY = "com.galberia.wizkidnyimbozotempya.extra.KEY";
    static final String EXTENDED_DATA_PATH = "com.galberia.wizkidnyimbozotempya.extra.PATH";
    static final String EXTENDED_DATA_ACCEPT_HEADER = "com.galberia.wizkidnyimbozotempya.extra.ACCEPT_HEADER";
    static final String EXTENDED_DATA_TIMESTAMP = "com.galberia.wizkidnyimbozotempya.extra.TIMESTAMP";
    static final String EXTENDED_DATA_UNACCEPTABLE_MIME_TYPES = "com.galberia.wizkidnyimbozotempya.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTENDED_DATA_PROGRESS_BYTES = "com.galberia.wizkidnyimbozotempya.extra.PROGRESS_BYTES";
    static final String EXTENDED_DATA_TOTAL_BYTES = "com.galberia.wizkidnyimbozotempya.extra.TOTAL_BYTES";

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when a client binds again after every client
        // has unbound.
        return true;
    }
}
