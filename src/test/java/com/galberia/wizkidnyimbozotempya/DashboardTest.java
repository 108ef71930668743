/*
 * Runs the Dashboard activity under Robolectric and checks what its launcher screen shows and
 * does. It covers the action bar title, the banner placeholder, grid cells that open every listed
 * screen but the first, the share and up menu items, and the grid's column count on a phone and on
 * an upright or sideways tablet. Each test builds a fresh activity through start(), and spanCount
 * reads the columns from the grid's GridLayoutManager.
 */
package com.galberia.wizkidnyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() takes the activity through create, start and resume, so the views and the options
     * menu exist before any test reads them.
     */
    private static Dashboard start() {
        return Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    /**
     * The cast assumes the grid uses a GridLayoutManager. Any other layout manager makes every
     * span test fail with a ClassCastException.
     */
    private static int spanCount(Dashboard dashboard) {
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void launcherShowsTitleBannerAndTheOtherScreens() {
        Dashboard dashboard = start();
        assertTrue(dashboard.getSupportActionBar().isShowing());
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());
        ViewGroup banner = (ViewGroup) dashboard.findViewById(R.id.contentAdLayout);
        assertEquals(dashboard.getString(R.string.banner_placeholder),
                ((TextView) banner.getChildAt(0)).getText().toString());

        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        String[] screens = dashboard.getActivityClassNames();
        // With navIndex at 0, the grid holds one cell fewer than getActivityClassNames. Cell i-1
        // must open name i: with three names, cells 0 and 1 open names 1 and 2.
        assertEquals(0, dashboard.navIndex);
        assertEquals(screens.length - 1, grid.getChildCount());
        for (int i = 1; i < screens.length; i++) {
            grid.getChildAt(i - 1).performClick();
            // getNextStartedActivity takes intents off the queue, so reading it right after each
            // click pairs every cell with its own intent.
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            // The expected class is the package name joined by a dot to the simple name from the
            // list.
            assertEquals(dashboard.getPackageName() + "." + screens[i], opened.getComponent().getClassName());
        }
    }

    @Test
    public void shareItemStartsChooserWithStorePage() {
        Dashboard dashboard = start();
        // A true result means the dashboard handled the share item itself.
        assertTrue(dashboard.onOptionsItemSelected(shadowOf(dashboard).getOptionsMenu().findItem(R.id.share)));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, and its text must end
        // with the store page query for this package.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + dashboard.getPackageName()));
    }

    @Test
    public void upItemFinishesAndOtherItemsAreNotHandled() {
        Dashboard dashboard = start();
        // An id the dashboard does not know returns false and leaves it running. The home id
        // returns true and finishes it.
        assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(12345)));
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void phoneKeepsSpanCount() {
        // The default phone configuration keeps the base column count.
        assertEquals(AndromoRecyclerActivity.GRID_SPAN_COUNT, spanCount(start()));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
    public void uprightTabletKeepsSpanCount() {
        assertEquals(AndromoRecyclerActivity.GRID_SPAN_COUNT, spanCount(start()));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void sidewaysTabletTakesColumnsNearestTheUprightWidth() {
        // Upright columns are 800 / 2 = 400 px; across 1280 px, 3 columns (426 px) come nearest.
        assertEquals(3, spanCount(start()));
    }
}
