/*
 * Opens the two audio player screens reached from the dashboard grid and checks their track lists,
 * the answer to a chosen track and the loading indicator. open() clicks a grid cell, builds
 * whichever AudioplayerActivity subclass the resulting intent names, and waits through services
 * until two tracks are listed. choose() clicks a track and waits for either a details dialog or a
 * toast. Every controller and started service is kept so tearDown can close them after each test.
 */
package com.galberia.wizkidnyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The actions list of this helper is checked against service actions ending in LOAD or EXPAND.
     * Tests clear it between opens so each check sees only the latest open's starts.
     */
    private final StartedServices services = new StartedServices();
    /**
     * Every controller open() creates goes here, both dashboards and players, so tearDown can run
     * the rest of their lifecycle.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        services.destroy();
        for (ActivityController<?> controller : opened) {
            // Each controller was resumed by setup(), so it is paused, stopped and destroyed in
            // lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen at that place of the dashboard's grid and waits for its two tracks. */
    private AudioplayerActivity open(int place) throws Exception {
        ActivityController<Dashboard> start = Robolectric.buildActivity(Dashboard.class).setup();
        opened.add(start);
        Dashboard dashboard = start.get();
        ((RecyclerView) dashboard.findViewById(R.id.recyclerView)).getChildAt(place).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The player class comes from the intent rather than a fixed type, so one helper serves
        // both grid places. The intent is passed in so the player gets its extras, and asSubclass
        // fails at once if the named class is not an AudioplayerActivity.
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AudioplayerActivity.class), intent).setup();
        opened.add(controller);
        final AudioplayerActivity player = controller.get();
        services.waitFor(() -> player.tracks.size() == 2, services.actions);
        return player;
    }

    /** Chooses a track and waits for the lookup's answer: dialog 2 or the toast. */
    private Dialog choose(AudioplayerActivity player, int track) throws Exception {
        ((ListView) player.findViewById(R.id.trackList)).performItemClick(null, track, track);
        // Choosing a track first shows a ProgressDialog while its details are looked up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The wait ends when a different dialog has replaced the progress dialog or a toast has
        // appeared. In the toast case the progress dialog can still be the latest, which is why
        // the result below is null then.
        services.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || ShadowToast.getLatestToast() != null, "no answer");
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown instanceof ProgressDialog ? null : shown;
    }

    @Test
    public void playersListTheirTracksFromTheArraysThenFromTheirFile() throws Exception {
        // Entry 0 of each array belongs to grid place 0 and entry 1 to grid place 1.
        String[] files = {Audioplayer_1581481255_2bbcab2b19.PLAYLIST_FILENAME, Audioplayer_1581481256_a412e07421.PLAYLIST_FILENAME};
        int[] titles = {R.array.audioplayer_1581481255_2bbcab2b19_titles, R.array.audioplayer_1581481256_a412e07421_titles};
        for (int place = 0; place < 2; place++) {
            AudioplayerActivity first = open(place);
            // On a first open, the second recorded service action is an EXPAND, after which the
            // player's playlist file exists in app storage.
            assertTrue(services.actions.get(1).endsWith("action.EXPAND"));
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(files[place]).exists());
            ListView list = (ListView) first.findViewById(R.id.trackList);
            String[] expected = first.getResources().getStringArray(titles[place]);
            assertEquals(expected[0], list.getAdapter().getItem(0));
            assertEquals(expected[1], list.getAdapter().getItem(1));

            // Clearing before reopening leaves only the second open's starts. With the file
            // already saved, a single LOAD is enough, and it gives the same titles.
            services.actions.clear();
            AudioplayerActivity second = open(place);
            assertEquals(1, services.actions.size());
            assertTrue(services.actions.get(0).endsWith("action.LOAD"));
            assertEquals(expected[1], ((ListView) second.findViewById(R.id.trackList)).getAdapter().getItem(1));
            // Cleared again so the next grid place starts from an empty record.
            services.actions.clear();
        }
    }

    @Test
    public void dialog2ShowsTheTagsOrTheTracksOwnDetails() throws Exception {
        for (String source : new String[] {"audio/first_song.mp3", "audio/third_song.mp3"}) {
            // Only the first track of each player gets tags; the second tracks get none, so each
            // dialog is checked with and without them.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Example");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Lights");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        AudioplayerActivity first = open(0);
        AlertDialog tagged = (AlertDialog) choose(first, 0);
        assertEquals("First Song", shadowOf(tagged).getTitle().toString());
        // The two players build different messages. The first lists artist, album, genre and a
        // Source line with the path. The second lists artist, album and year, then the track's
        // description. Without tags, each keeps only its last line.
        assertEquals("Artist: Ada Example\nAlbum: Harbour Lights\nGenre: Folk\nSource: audio/first_song.mp3",
                shadowOf(tagged).getMessage().toString());
        // The dialog is closed before the next track is chosen, so each check sees only one open
        // details dialog.
        tagged.dismiss();
        AlertDialog untagged = (AlertDialog) choose(first, 1);
        assertEquals("Second Song", shadowOf(untagged).getTitle().toString());
        assertEquals("Source: audio/second_song.mp3", shadowOf(untagged).getMessage().toString());
        untagged.dismiss();

        AudioplayerActivity second = open(1);
        tagged = (AlertDialog) choose(second, 0);
        assertEquals("Third Song", shadowOf(tagged).getTitle().toString());
        assertEquals("Artist: Ada Example\nAlbum: Harbour Lights\nYear: 2020\nThe third placeholder track",
                shadowOf(tagged).getMessage().toString());
        tagged.dismiss();
        untagged = (AlertDialog) choose(second, 1);
        assertEquals("Fourth Song", shadowOf(untagged).getTitle().toString());
        assertEquals("The fourth placeholder track", shadowOf(untagged).getMessage().toString());
    }

    @Test
    public void unreadableTrackShowsTheToastAndKeepsTheMessage() throws Exception {
        for (String source : new String[] {"audio/first_song.mp3", "audio/third_song.mp3"}) {
            // The shadow retriever throws for these two sources, standing for an unreadable file.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException("corrupt"));
        }
        Audioplayer_1581481255_2bbcab2b19 first = (Audioplayer_1581481255_2bbcab2b19) open(0);
        // A null from choose means the toast path. No dialog with id 3 is registered, and the
        // exception text is kept in lastErrorMessage.
        assertEquals(null, choose(first, 0));
        assertEquals(first.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(first).getDialogById(3));
        assertTrue(first.lastErrorMessage.contains("corrupt"));

        // Resetting matters because choose's wait also ends on any toast. An old toast would end
        // the second wait at once and hide the second player's own toast.
        ShadowToast.reset();
        Audioplayer_1581481256_a412e07421 second = (Audioplayer_1581481256_a412e07421) open(1);
        assertEquals(null, choose(second, 0));
        assertEquals(second.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The second player keeps the failure in trackInfoError instead of a message string.
        assertNotNull(second.trackInfoError);
    }

    @Test
    public void loadingIndicatorIsRefreshedUntilTheInfoDialogOpens() throws Exception {
        Audioplayer_1581481255_2bbcab2b19 player = (Audioplayer_1581481255_2bbcab2b19) open(0);
        View indicator = player.findViewById(R.id.loadingIndicator);
        // These are the preferences the playlist manager writes; mode 0 is MODE_PRIVATE.
        android.content.SharedPreferences prefs = player.getSharedPreferences(
                Audioplayer_1581481255_2bbcab2b19_PlaylistManager.PREFS_NAME, 0);
        prefs.edit().putString("STATUS", "LOADING").commit();
        // idleFor moves the main looper clock on by one second and runs the work due in that time,
        // which is where the indicator is refreshed from STATUS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // While the details dialog is open, a FRESH status still leaves the indicator visible.
        // Only after the dialog is dismissed does the next second of looper time hide it.
        choose(player, 1);
        prefs.edit().putString("STATUS", "FRESH").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
