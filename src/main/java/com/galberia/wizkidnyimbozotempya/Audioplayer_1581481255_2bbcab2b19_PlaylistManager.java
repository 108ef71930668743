/*
 * Runs queued load, expand, save and cancel requests for a playlist one at a time on the
 * IntentService worker thread, and reports each outcome through app-local broadcasts. A load opens
 * a playlist file with a Playlist.PlaylistLoader, rejects it as stale when its timestamp is older
 * than the requested maximum age, and keeps the result in a static field that later expand and
 * save requests read. An expand builds a larger playlist from four string-array resources, hands
 * it to AudioService, and can save it straight away. Every status change goes through setStatus,
 * which writes both a volatile field and SharedPreferences, so other components can poll it
 * through readStatus and its helpers. Cancel requests are caught in onStartCommand, before the
 * queue, and set flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */

public class Audioplayer_1581481255_2bbcab2b19_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name also goes into error and not-loaded broadcasts as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty; it is written by a load, by an expand and by setLoadedPlaylist, and read by expand
     * and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Broadcast actions share this prefix with request actions, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_BASE = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481255_2bbcab2b19.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    /**
     * Extra keys use this separate, shorter prefix, so senders and receivers must use these
     * constants rather than the action prefix.
     */
    private static final String EXTRA_BASE = "com.galberia.wizkidnyimbozotempya.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    /**
     * 1000*60*60*24 = 86,400,000 ms; it applies only to load intents that carry no max-age extra,
     * because createLoadIntent always sets 0.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 24 hrs

    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the instance the worker
     * is currently using; savePlaylist also reuses this field for its save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one cancel every later load and expand handled by this same
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    static final String PREFS_NAME = "com.galberia.wizkidnyimbozotempya.Audioplayer_1581481255_2bbcab2b19.PlaylistManager";
    static final String KEY_STATUS="STATUS";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    
    /**
     * Builds an explicit intent for this service; a null or empty name is not rejected here but
     * fails in onHandleIntent with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581481255_2bbcab2b19_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates the service. The framework requires a no-argument constructor.
     */
    public Audioplayer_1581481255_2bbcab2b19_PlaylistManager() {
        super("Audioplayer_1581481255_2bbcab2b19_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// The SAVING check matters because during a save the loader field holds the save loader,
    	// so a save in progress is not marked cancelled when the service is destroyed.
    	if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isStarted() || loader.isRunning())) {
    		// abort the loading operation
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (expander!=null && (expander.isStarted() || expander.isRunning())) {
    		// abort the expanding operation
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // With no file name there is nothing to open, so the service reports an error
                // broadcast without ever creating a loader.
                if (fileName==null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns null when the file is missing, unreadable, stale or cancelled; it
                    // sets status to STALE, NOT_FOUND, ERROR_LOADING or FRESH along the way.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                	// Cancellation takes priority over a successful read; a previously cancelled
                	// expander still held in its field also sends this branch.
                	if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                		// abort since the operation was cancelled
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                	} else if (playlist!=null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Stored before the broadcast is sent, so any receiver calling
	                    // getLoadedPlaylist already sees the new playlist.
	                    loadedPlaylist = playlist;
	                    AudioService.onPlaylistLoaded(playlist);
	                    broadcast.putExtra(EXTRA_FILENAME, fileName);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                    } else {
	                    // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or FRESH
	                    // if readPlaylist itself returned null.
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // since playlist is null, indicate why the load failed
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, fileName);
	                    broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Null means no load or setLoadedPlaylist has stored a playlist yet, which ends in
                // ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesXmlId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesXmlId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsXmlId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesXmlId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                		// abort the expanding operation since it was cancelled
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                	} else {
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander replaces any earlier one, so the cancellation check
                            // after this block refers to this run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	                    // load included files
                            String[] includeFilenames = res.getStringArray(filesXmlId);
                            String[] includeTitles = res.getStringArray(titlesXmlId);
                            String[] includeDescriptions = res.getStringArray(descriptionsXmlId);
                            String[] includeTrackTypes = res.getStringArray(trackTypesXmlId);
                            expander.description = playlist.description;
                            expander.coverArt = playlist.coverArt;
                            expander.genre = playlist.genre;
                            expander.language = playlist.language;
                            // Metadata is copied from the loaded playlist, so the expanded
                            // playlist keeps its description, cover art, genre and language.
                            expandedPlaylist =
                                expander.addTracks(includeFilenames, includeTitles, includeDescriptions, includeTrackTypes).build();
                        }
                    }
                    // check again to see if we've been cancelled
                	if (expander!=null && expander.isCancelled()) {
                        // abort the expand operation since it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the shared one before saving, so later
	                    // ACTION_SAVE requests write the expanded version.
	                    loadedPlaylist = expandedPlaylist;
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                        playlist = expandedPlaylist;
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; savePlaylist handles a null
                // playlist or name by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);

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
            	// handled here rather than in onHandleIntent so that it takes effect at once,
            	// before the queued intents are processed
            	cancelled = true;
            	if (loader!=null) {
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (expander!=null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
        	// Time is taken before the file is opened, so the time spent opening does not count
        	// toward the playlist's age.
        	long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (loader.isCancelled() || loader.isFailed()) {
                // loading was cancelled or aborted
                playlist = null;
            } else {
                // For example, with a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms
                // ago the playlist is stale; a timestamp in the future gives a negative age and is
                // also stale, while a maximum of 0 skips the check entirely.
                long timeSinceLastExpanded = now - loader.timestamp;
                if (maxAgeMillisec > 0
                        && (timeSinceLastExpanded < 0 || timeSinceLastExpanded > maxAgeMillisec)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } 
        return playlist;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The status name is always included, so receivers can tell cancellation from failure; file
     * name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!=null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other classes replace the shared playlist without a load, for example before an expand
     * or save request.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The loader field is replaced with one wrapping this playlist, so cancel and onDestroy act on
     * the save. A null playlist, a null or empty name, or an IOException all end as ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean stored = false;
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                stored = true;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        if (!stored) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writing to preferences as well lets the status outlive this service instance and be read
     * without a reference to it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor storedValues = settings.edit();
            if (storedValues!=null) {
                storedValues.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current by the time the following broadcast goes out.
                storedValues.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings!=null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status written, even if the
     * service has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
