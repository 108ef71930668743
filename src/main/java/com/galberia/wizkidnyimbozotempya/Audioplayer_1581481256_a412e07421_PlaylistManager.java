/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports outcomes through local broadcasts and records a status in private SharedPreferences,
 * which other components query through readStatus, isLoading, isSaving and isExpanding. Loading
 * reads a file through a PlaylistLoader and applies an age limit, expanding builds a new playlist
 * from the static currentPlaylist plus four string-array resources, and saving writes a playlist
 * back to a file. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * active loader or expander while the worker checks those flags after each step.
 */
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
 * The loader, expander, cancelRequested and status fields are volatile because onStartCommand and
 * onDestroy touch them on the main thread while onHandleIntent runs on the worker.
 */
public class Audioplayer_1581481256_a412e07421_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.broadcast.ERROR";
    /**
     * Carries the source file for a load and the target file for a save or an expand-then-save;
     * broadcasts echo it back so receivers can tell which file a result concerns.
     */
    static final String EXTRA_FILENAME = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.FILENAME";
    /**
     * In milliseconds; zero or less disables the age check in loadPlaylist, and a load intent
     * without this extra gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras each name a string-array resource for the expand action, read
     * with a default of 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.wizkidnyimbozotempya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES_STATUS = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent; as an instance field it starts false for every new service
     * instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1581481256_a412e07421_PlaylistManager() {
        super("Audioplayer_1581481256_a412e07421_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loadPlaylist skips the age test and reads the file however old it
     * is; the one-day default applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context callerContext, String sourceFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, callerContext,
                Audioplayer_1581481256_a412e07421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no status yet; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(SHARED_PREFERENCES_STATUS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String stringValue = sharedPreferences
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(stringValue);
        }
        return retval;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, though not the EXTRA_
     * keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481256_a412e07421.PlaylistManager.";
    }

    /**
     * Installs the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581481256_a412e07421_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Null or empty inputs report ERROR_SAVING with an error broadcast and touch no file;
     * otherwise the status goes SAVING, then SAVED or ERROR_SAVING, each followed by its
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {

        if (playlist == null || destinationFilename == null || "".equals(destinationFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field rather than a local so onStartCommand and onDestroy can reach it;
        // onDestroy leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, destinationFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(destinationFilename);
        } catch (IOException saveError) {
            saveError.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        }

    }

    /**
     * Writes memory first, then the preferences; commit is synchronous, so readStatus from another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Also true while EXPANDING, the same state isLoading counts, so both checks report busy
     * during an expand.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent, so it is always set when the handlers use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write already in progress can finish; an
        // expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_STATUS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                // Stores the enum name, which readStatus turns back with valueOf.
                sharedPreferencesEditor.putString(key, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // LOADING or EXPANDING both count as loading.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null whenever the file is stale, missing, unreadable, or the loader ends cancelled
     * or failed after open; in that last case the status stays at the LOADING value set by the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open, so the age is measured from when the request began rather than
            // after the file was read.
            long currentTimeMillisecs = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
                // With a one-day limit of 86400000 and a file stamped two hours ago, the age is
                // 7200000, which passes, so the playlist is read and marked FRESH. A stamp later
                // than now gives a negative age, which is STALE unless the limit is zero or less.
                if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                    retval = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (final FileNotFoundException notFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retval;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // An empty or absent filename reports ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is tested before success, so a load cancelled late reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before AudioService and receivers hear of it, so
                    // a getCurrentPlaylist call made in response returns the new playlist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                } else {
                    // Reached when the file was stale, missing or unreadable; EXTRA_STATUS tells
                    // receivers which.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion needs a playlist already loaded or set; with none it reports
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept from the original so the cancel and error broadcasts below can name it even
                // when no new playlist was built.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, and savePlaylist then reports ERROR_SAVING
                // for it.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                // A cancel that arrived before this request started ends it here with
                // CANCELLED_EXPANDING.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The new playlist reuses the original's id and title, and the lines below
                        // copy its description, artist, cover art and album, so only the track
                        // list changes.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.artist = playlist.artist;
                        expander.coverArt = playlist.coverArt;
                        expander.album = playlist.album;
                        newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }

                // Cancellation during building wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is swapped to it just after.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(i);
                    // Saving follows the expanded broadcast, so the status moves on through SAVING
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelRequested) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever getCurrentPlaylist returns; savePlaylist reports an error when
                // that is null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to the superclass below and queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
