/*
 * Drives three playlist manager IntentServices through the same checks. These cover expanding
 * resource arrays into a saved playlist, loading it back, failure and cancellation statuses, and
 * status queries answered from shared preferences. The managers name their static methods
 * differently, so a Manager record wraps each one's prefix, load intent factory, current-playlist
 * accessors and status predicates as functions, and every test loops over all three alike. setUp
 * clears each current playlist, creates the service and registers a local receiver for its five
 * result broadcasts. handle() then calls onHandleIntent directly and idles the main looper so
 * those broadcasts arrive before the test reads them.
 */
package com.galberia.wizkidnyimbozotempya;

import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.DESCRIPTIONS_RES_ID;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.FILENAME;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.FILES_RES_ID;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.MAX_AGE_MILLISECS;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.PLAYLIST_ID;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.SAVE_AFTER_EXPANDING;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.STATUS;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.TITLES_RES_ID;
import static com.galberia.wizkidnyimbozotempya.Audioplayer_1581481254_afacf710df_PlaylistManager.TRACK_TYPES_RES_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /** One playlist manager with the names that it gives its members. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Function<Context, Intent> load;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Predicate<ContextWrapper> loadingOrExpanding;
        final Predicate<ContextWrapper> savingOrExpanding;
        final Predicate<ContextWrapper> expanding;
        /**
         * Derived in the constructor from the prefix; status() and the query test read STATUS from
         * these preferences.
         */
        final String prefs;
        /**
         * Created in setUp; handle() invokes the worker method on this instance.
         */
        IntentService service;
        /**
         * Filled by this manager's receiver and cleared at the start of every handle() call, so it
         * holds only the last intent's broadcasts, in order.
         */
        final List<Intent> broadcasts = new ArrayList<Intent>();

        Manager(Class<? extends IntentService> type, String prefix, Function<Context, Intent> load,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current, Predicate<ContextWrapper> loadingOrExpanding,
                Predicate<ContextWrapper> savingOrExpanding, Predicate<ContextWrapper> expanding) {
            this.type = type;
            this.prefix = prefix;
            this.load = load;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadingOrExpanding = loadingOrExpanding;
            this.savingOrExpanding = savingOrExpanding;
            this.expanding = expanding;
            // Drops the last character of the prefix: a prefix of "pkg." gives preferences named
            // "pkg".
            this.prefs = prefix.substring(0, prefix.length() - 1);
        }

        Intent intent(String action) {
            // An explicit intent to this manager's service: with prefix "pkg." and "LOAD" the
            // action is "pkg.action.LOAD".
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
        }

        Intent expandIntent(String filename) {
            // Every manager expands the same four arrays from the 1581481255 player, so all three
            // produce that player's two tracks. SAVE_AFTER_EXPANDING also writes the result to the
            // given file.
            return intent("EXPAND").putExtra(FILES_RES_ID, R.array.audioplayer_1581481255_2bbcab2b19_files)
                    .putExtra(TITLES_RES_ID, R.array.audioplayer_1581481255_2bbcab2b19_titles)
                    .putExtra(DESCRIPTIONS_RES_ID, R.array.audioplayer_1581481255_2bbcab2b19_descriptions)
                    .putExtra(TRACK_TYPES_RES_ID, R.array.audioplayer_1581481255_2bbcab2b19_track_types)
                    .putExtra(FILENAME, filename).putExtra(SAVE_AFTER_EXPANDING, true);
        }

        /** Runs one intent the way the service's worker does, then delivers its broadcasts. */
        Intent handle(Intent intent) {
            broadcasts.clear();
            try {
                // getDeclaredMethod finds only a method declared on type itself, so each manager
                // class must declare onHandleIntent. The call runs on the test thread, and any
                // reflection failure fails the test as an AssertionError.
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // LocalBroadcastManager delivers through the main looper, so idling here hands this
            // intent's broadcasts to the receiver before the last one is returned.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns null when the intent sent nothing.
            return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
        }

        PlaylistStatus status() {
            // A missing STATUS reads as "UNKNOWN". Any stored string that names no PlaylistStatus
            // makes valueOf throw IllegalArgumentException.
            return PlaylistStatus.valueOf(RuntimeEnvironment.getApplication()
                    .getSharedPreferences(prefs, 0).getString("STATUS", "UNKNOWN"));
        }
    }

    private final List<Manager> managers = new ArrayList<Manager>();

    @Before
    public void setUp() {
        // The first manager exposes getPrefix and the current-playlist accessors; the second uses
        // getActionPrefix and loaded-playlist names.
        managers.add(new Manager(Audioplayer_1581481254_afacf710df_PlaylistManager.class,
                Audioplayer_1581481254_afacf710df_PlaylistManager.getPrefix(),
                c -> Audioplayer_1581481254_afacf710df_PlaylistManager.createLoadIntent(c, "a.json"),
                Audioplayer_1581481254_afacf710df_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581481254_afacf710df_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581481254_afacf710df_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1581481254_afacf710df_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1581481254_afacf710df_PlaylistManager::isExpanding));
        managers.add(new Manager(Audioplayer_1581481255_2bbcab2b19_PlaylistManager.class,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager.getActionPrefix(),
                c -> Audioplayer_1581481255_2bbcab2b19_PlaylistManager.createLoadIntent(c, "a.json"),
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager::isExpanding));
        // The third manager has no combined predicates, so its plain isLoading and isSaving stand
        // in for the combined ones in the query test.
        managers.add(new Manager(Audioplayer_1581481256_a412e07421_PlaylistManager.class,
                Audioplayer_1581481256_a412e07421_PlaylistManager.getActionPrefix(),
                c -> Audioplayer_1581481256_a412e07421_PlaylistManager.createLoadIntent(c, "a.json"),
                Audioplayer_1581481256_a412e07421_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581481256_a412e07421_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581481256_a412e07421_PlaylistManager::isLoading,
                Audioplayer_1581481256_a412e07421_PlaylistManager::isSaving,
                Audioplayer_1581481256_a412e07421_PlaylistManager::isExpanding));
        for (final Manager manager : managers) {
            // Each test starts with no current playlist in any manager.
            manager.setCurrent.accept(null);
            manager.service = Robolectric.buildService(manager.type).create().get();
            IntentFilter filter = new IntentFilter();
            // The five result broadcasts, each named prefix plus "broadcast." plus the name, are
            // the only actions this receiver accepts.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            // The filter also lists the default category, so broadcasts carrying that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    manager.broadcasts.add(intent);
                }
            }, filter);
        }
    }

    /**
     * Sets all seven metadata fields so the copy test can see which fields each manager carries
     * into its expanded playlist.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.description = "Every track";
        playlist.coverArt = "cover.png";
        playlist.artist = "Ada Example";
        playlist.genre = "Folk";
        playlist.language = "en";
        playlist.album = "Harbour Lights";
        return playlist;
    }

    @Test
    public void expandSavesThenLoadReadsTheFileBack() {
        String[] titles = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.audioplayer_1581481255_2bbcab2b19_titles);
        for (Manager manager : managers) {
            manager.setCurrent.accept(playlist());
            // Expanding with a current playlist sends PLAYLIST_EXPANDED then PLAYLIST_SAVED and
            // leaves status SAVED. The result is the very object AudioService.playlist holds.
            manager.handle(manager.expandIntent("a.json"));
            Intent expanded = manager.broadcasts.get(0);
            assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals("mix", expanded.getStringExtra(PLAYLIST_ID));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", manager.broadcasts.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, manager.status());
            Playlist result = manager.current.get();
            assertSame(result, AudioService.playlist);
            assertEquals(2, result.tracks.size());
            assertEquals(titles[1], result.tracks.get(1).title);
            assertEquals("The first placeholder track", result.tracks.get(0).description);
            assertEquals("audio/first_song.mp3", result.tracks.get(0).path);
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("a.json").exists());

            // Swapping in another playlist before loading shows that the loaded title "Mix" and
            // its tracks come from the saved file.
            manager.setCurrent.accept(new Playlist("other", "Other"));
            Intent loaded = manager.handle(manager.load.apply(RuntimeEnvironment.getApplication()));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals("a.json", loaded.getStringExtra(FILENAME));
            assertEquals("mix", loaded.getStringExtra(PLAYLIST_ID));
            // A successful load leaves status FRESH and shares the read playlist with
            // AudioService.
            assertEquals(PlaylistStatus.FRESH, manager.status());
            Playlist read = manager.current.get();
            assertSame(read, AudioService.playlist);
            assertEquals("Mix", read.title);
            assertEquals(titles[0], read.tracks.get(0).title);
            assertEquals("audio/second_song.mp3", read.tracks.get(1).path);
        }
    }

    @Test
    public void eachManagerCopiesItsOwnMetadata() {
        for (Manager manager : managers) {
            manager.setCurrent.accept(playlist());
            // An empty file name is enough here, since this test looks only at the metadata copied
            // into each expanded playlist.
            manager.handle(manager.expandIntent(""));
        }
        Playlist first = managers.get(0).current.get();
        // String joining prints missing fields as "null". The first manager copies description,
        // cover, artist and genre; the second copies description, cover, genre and language; the
        // third copies description, cover, artist and album.
        assertEquals("Every track cover.png Ada Example Folk null null", first.description + " " + first.coverArt
                + " " + first.artist + " " + first.genre + " " + first.language + " " + first.album);
        Playlist second = managers.get(1).current.get();
        assertEquals("Every track cover.png null Folk en null", second.description + " " + second.coverArt
                + " " + second.artist + " " + second.genre + " " + second.language + " " + second.album);
        Playlist third = managers.get(2).current.get();
        assertEquals("Every track cover.png Ada Example null null Harbour Lights", third.description + " " + third.coverArt
                + " " + third.artist + " " + third.genre + " " + third.language + " " + third.album);
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        for (Manager manager : managers) {
            // With no file, a load reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
            RuntimeEnvironment.getApplication().deleteFile("a.json");
            Intent missing = manager.handle(manager.load.apply(RuntimeEnvironment.getApplication()));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
            assertEquals("NOT_FOUND", missing.getStringExtra(STATUS));

            Application app = RuntimeEnvironment.getApplication();
            new Playlist.PlaylistLoader(playlist()).save(app, "a.json");
            // The file is saved, then 5 ms pass against a maximum age of 1 ms, so the load finds
            // it too old and reports STALE.
            Thread.sleep(5);
            Intent stale = manager.handle(manager.load.apply(app).putExtra(MAX_AGE_MILLISECS, 1L));
            assertEquals("STALE", stale.getStringExtra(STATUS));

            // Writing only {"id": leaves the JSON truncated. Loading it reports ERROR_LOADING and
            // clears the current playlist.
            FileOutputStream broken = app.openFileOutput("a.json", 0);
            broken.write("{\"id\":".getBytes("UTF-8"));
            broken.close();
            assertEquals("ERROR_LOADING", manager.handle(manager.load.apply(app)).getStringExtra(STATUS));
            assertNull(manager.current.get());

            // An empty FILENAME is reported as a general ERROR broadcast rather than
            // PLAYLIST_NOT_LOADED, with status ERROR_LOADING.
            Intent noName = manager.handle(manager.intent("LOAD").putExtra(FILENAME, ""));
            assertEquals(manager.prefix + "broadcast.ERROR", noName.getAction());
            assertEquals("ERROR_LOADING", noName.getStringExtra(STATUS));

            // After the failed loads, expanding and saving to b.json both report errors. A set
            // playlist saved without any FILENAME extra also fails and stores ERROR_SAVING.
            assertEquals("ERROR_EXPANDING", manager.handle(manager.expandIntent("a.json")).getStringExtra(STATUS));
            assertEquals("ERROR_SAVING", manager.handle(manager.intent("SAVE").putExtra(FILENAME, "b.json"))
                    .getStringExtra(STATUS));
            manager.setCurrent.accept(playlist());
            assertEquals("ERROR_SAVING", manager.handle(manager.intent("SAVE")).getStringExtra(STATUS));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status());
        }
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() {
        for (Manager manager : managers) {
            Application app = RuntimeEnvironment.getApplication();
            manager.setCurrent.accept(playlist());
            manager.handle(manager.expandIntent("a.json"));
            // CANCEL reaches the service through onStartCommand, not through handle(). The
            // following load, which still names its file, and the following expand then both
            // report cancelled statuses.
            manager.service.onStartCommand(manager.intent("CANCEL"), 0, 1);
            Intent load = manager.handle(manager.load.apply(app));
            assertEquals("CANCELLED_LOADING", load.getStringExtra(STATUS));
            assertEquals("a.json", load.getStringExtra(FILENAME));
            assertEquals("CANCELLED_EXPANDING", manager.handle(manager.expandIntent("a.json")).getStringExtra(STATUS));
        }
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        for (Manager manager : managers) {
            ContextWrapper context = RuntimeEnvironment.getApplication();
            manager.setCurrent.accept(playlist());
            // After a plain save, no manager reports a busy state.
            manager.handle(manager.intent("SAVE").putExtra(FILENAME, "a.json"));
            assertFalse(manager.loadingOrExpanding.test(context) || manager.savingOrExpanding.test(context)
                    || manager.expanding.test(context));
            String[] stored = {"LOADING", "SAVING", "EXPANDING"};
            // Rows follow the stored statuses; columns are loadingOrExpanding, savingOrExpanding
            // and expanding. For example, SAVING gives false, true, false, and EXPANDING gives
            // true for all three.
            boolean[][] answers = {{true, false, false}, {false, true, false}, {true, true, true}};
            for (int i = 0; i < stored.length; i++) {
                // Writes STATUS straight into the preferences, so the predicates are tested on the
                // stored value alone with no service work.
                context.getSharedPreferences(manager.prefs, 0).edit().putString("STATUS", stored[i]).commit();
                assertEquals(answers[i][0], manager.loadingOrExpanding.test(context));
                assertEquals(answers[i][1], manager.savingOrExpanding.test(context));
                assertEquals(answers[i][2], manager.expanding.test(context));
            }
        }
    }

    @Test
    public void cancelledLoaderStopsReading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(playlist()).save(app, "a.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "a.json");
        assertTrue(loader.isStarted());
        // Setting the state directly after open makes readPlaylist return null and leaves the
        // loader reporting cancelled.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        assertNull(loader.readPlaylist(app));
        assertTrue(loader.isCancelled());
    }
}
