package com.galberia.wizkidnyimbozotempya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each start request one at a time on a worker thread, in the order sent. A
 * CANCEL request is acted on in onStartCommand, on the main thread, so it can reach a job that is
 * still running.
 */
public class Audioplayer_1581481254_afacf710df_PlaylistManager extends IntentService {

    //These are the ACTIONS we can invoke for our PlaylistManager.....
    public final static String LOAD = getPrefix() + "action.LOAD";
    public final static String CANCEL = getPrefix() + "action.CANCEL";
    public final static String EXPAND = getPrefix() + "action.EXPAND";
    public final static String SAVE = getPrefix() + "action.SAVE";

    //These are extras.....
    public final static String FILENAME = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.FILENAME";
    public final static String PLAYLIST_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.PLAYLIST_ID";
    public final static String STATUS = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.STATUS";
    public final static String FILES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.FILES_RES_ID";
    public final static String TITLES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String SAVE_AFTER_EXPANDING = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String MAX_AGE_MILLISECS = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //Here are some of our broadcasts, in case they interest a BroadcastReceiver...
    public final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    //Our class has some member variables...
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread. This field only mirrors the last status; other components read
     * the copy kept in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, this flag is never cleared. Any later LOAD or EXPAND handled by the same instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the accessors below. It is written on the worker thread without synchronization.
     */
    private static Playlist currentPlaylist;




    //===========================================
    // Lifecycle methods
    //===========================================

    /**
     * Default constructor
     */
    public Audioplayer_1581481254_afacf710df_PlaylistManager() {
        super("Audioplayer_1581481254_afacf710df_PlaylistManager");
    }




    //===========================================
    // Public methods
    //===========================================

    /**
     * Will load the given playlist in a background thread
     * @param context Context to use
     * @param filename Name of the playlist file to load
     * @return Intent to let the background thread know what to do
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent(LOAD, null, context, Audioplayer_1581481254_afacf710df_PlaylistManager.class);
        retVal.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist. Intents built elsewhere
        // that leave this extra out get the one-day default instead.
        retVal.putExtra(MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    /**
     * Returns whether or not we're expanding a playlist for the given context
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from SharedPreferences rather than the field, so it answers correctly
        // even when no service instance is alive.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not we're loading/expanding a playlist for the given context
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not we're saving/expanding playlists for the given context
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets  the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581481254_afacf710df_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This method is called by the system to let this service know it's
     * about to be destroyed. We can use it to clean up
     */
    @Override
    public void onDestroy() {

        /**
         * Only cancel the loader if we are not currently saving
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly, whereas the expander
                    // gets a cancel() call.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // The cancellation flags are set before the superclass tears down the worker.
        super.onDestroy();
    }

    /**
     * This method is called by the system when creating a new service object and will only be
     * called once, no matter how many times a client calls Context.startService. We use it to
     * retrieve a reference to the LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Let's initialize our broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This is executed in a background thread and will be given a reference to the Intent that was
     * used to start the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Every branch sets a status before it broadcasts, because broadcastError and the
            // NOT_LOADED broadcast report the status name that is current at that moment.
            if (LOAD.equals(action)) {
                //Loading up a playlist....

                //Set status to loading
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME);

                // Defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.MAX_AGE_MILLISECS,
                        86400000L);

                // filename is null here, so the error broadcast carries neither a filename nor a
                // playlist id.
                if (filename == null || "".equals(filename)) {
                    /**
                     * If no filename passed, then we need to bail now and inform the caller that there
                     * is nothing we can do
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    /**
                     * Ok, we've got what we need; load up the playlist
                     */
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    //Handle the case where user cancelled the load
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;

                            /**
                             * Here we inform the AudioService that a new playlist has been loaded
                             */
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME, filename);
                            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);

                        } else {

                            /**
                             * We failed to load the playlist. E.g. because the file was not found,
                             * was stale or because we encountered an I/O error
                             */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING as set by
                            // loadPlaylist. It stays LOADING if the loader came back cancelled or
                            // failed without throwing.
                            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.STATUS, status.name());
                            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (EXPAND.equals(action)) {
                //Expanding a playlist.....

                //Set status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the playlist currently held, never on one named in the
                // intent.
                Playlist original = currentPlaylist;
                Playlist expanded = null;
                if (original != null) {

                    String playlistId = original.id;

                    /**
                     * Read out the resource ids the caller passed down to us, so we know what audio
                     * files we need to add to the playlist
                     */
                    final int filesResId =
                            intent.getIntExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.DESCRIPTIONS_RES_ID, 0);

                    final int tracksTypeResId =
                            intent.getIntExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.TRACK_TYPES_RES_ID, 0);

                    /**
                     * In case the caller also wants this playlist to be saved,
                     * a filename has to be passed
                     */
                    final String filename =
                            intent.getStringExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME);

                    // A null filename still passes this test. savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.SAVE_AFTER_EXPANDING, false);

                    /**
                     * Expand the playlist
                     */

                    //Handle the case where user cancelled the load
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {

                        Resources res = getResources();
                        if (res != null) {

                            // The expander keeps the original id and name, so the expanded
                            // playlist replaces the original under the same id.
                            this.expander =
                                    new Playlist.PlaylistExpander(original.id,
                                            original.title);

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(tracksTypeResId);

                            this.expander.description = original.description;
                            this.expander.coverArt = original.coverArt;
                            this.expander.artist = original.artist;
                            this.expander.genre = original.genre;

                            // The four arrays are passed to addTracks as parallel arrays,
                            // presumably matched up by index.
                            expanded =
                                    this.expander.addTracks(files, titles, descriptions, types).build();

                        }
                    }

                    //Handle the case where user cancelled the load
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        if (expanded != null) {

                            //Expanding succeeded
                            setStatus(PlaylistStatus.EXPANDED);

                            /**
                             * Here we tell the AudioService about the fact that we expanded
                             * a playlist
                             */
                            AudioService.onPlaylistExpanded(expanded);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The held playlist is swapped for the expanded one before
                            // listeners hear about it, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);

                            /**
                             * Check if we want to save this
                             */
                            if (saveAfterExpanding) {
                                // savePlaylist resets the status to SAVING and then to SAVED or
                                // ERROR_SAVING, overwriting EXPANDED.
                                savePlaylist(expanded, filename);
                            }

                        } else if (!cancelled) {
                            //Expanding failed. Give up
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {

                    /**
                     * If no playlist exists to expand, then there's nothing for us to do
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE.equals(action)) {
                //Saving a playlist....

                //Set status to saving
                setStatus(PlaylistStatus.SAVING);

                /**
                 * We save the current playlist we have
                 */
                Playlist playlist = currentPlaylist;

                /**
                 * Retrieve the filename that the caller has passed down to us
                 */
                final String filename =
                        intent.getStringExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME);

                // A null playlist or an empty filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(playlist, filename);

            } else if (CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Will be called with every startService invocation. We may be notified to cancel a
     * currently running playlist load or expansion; in that case we flag the cancellation,
     * cancel the running loader and expander and stop ourselves. onHandleIntent checks
     * whether it got cancelled after loading or expanding
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would only see it after the current
            // job had finished. It cancels whatever is running right now.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                /**
                 * We stop ourselves here
                 */
                stopSelf();
            }
        }

        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }




    //===========================================
    // Helper methods
    //===========================================

    /**
     * Will load the given playlist file
     * @param filename Playlist file to load
     * @param maxAgeMillisecs Maximum age of the playlist file; not checked if not positive
     * @return Loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // This is stored in the field so that onStartCommand and onDestroy can cancel the load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {

            long now = System.currentTimeMillis();

            /**
             * Let the loader know what file to load
             */
            loader.open(this, filename);

            // A cancelled or failed open returns null without changing the status.
            if (!loader.isCancelled() && !loader.isFailed()) {

                /**
                 * Do we need to check the age of the playlist file before we load it?
                 */
                long ageMillisecs = now - loader.timestamp;
                boolean checkAge = (maxAgeMillisecs > 0);
                if (checkAge &&
                        (ageMillisecs < 0 ||
                         ageMillisecs > maxAgeMillisecs)) {

                    /**
                     * In this case, the playlist file is too old and is not loaded
                     */
                    setStatus(PlaylistStatus.STALE);

                } else {

                    /*
                     * If we got this far, it means the playlist file was read successfully,
                     * let's extract the playlist
                     */
                    playlist = loader.readPlaylist(this);
                    // The status is FRESH even when the age check was skipped.
                    setStatus(PlaylistStatus.FRESH);
                }

            }

        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Will save the given playlist to the given filename
     * @param playlist Playlist to save
     * @param filename Filename to save playlist with
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null ||
                filename == null ||
                        "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            //Set status to saving
            setStatus(PlaylistStatus.SAVING);

            /**
             * Create a loader and use that to save the file
             */
            loader = new Playlist.PlaylistLoader(playlist);

            try {

                loader.save(this, filename);

                //If we got this far, it means we saved the playlist successfully
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Will broadcast an informational message that a playlist was saved
     * @param filename Name of playlist file that was saved
     */
    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Will broadcast error information to a potential listener
     * @param filename (optional) The name of the file causing the error
     * @param playlistId (optional) The playlist id affected by the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1581481254_afacf710df_PlaylistManager.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Will set the current status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written on every change so that readStatus in other components can see it.
        saveStatus("STATUS", status);
    }

    /**
     * Will save the given status under the given key
     */
    private void saveStatus(String key, PlaylistStatus status) {

        //First read the config
        SharedPreferences config =
                this.getSharedPreferences("com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df.PlaylistManager",
                                                                            MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor editor = config.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable here because this normally
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Will return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences config =
                context.getSharedPreferences("com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df.PlaylistManager",
                        MODE_PRIVATE);
        if (config != null && config.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    config.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }




    //===========================================
    // Getters / Setters
    //===========================================

    public static String getPrefix() { return "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df.PlaylistManager."; }

}
