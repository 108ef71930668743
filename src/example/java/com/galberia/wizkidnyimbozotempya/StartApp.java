/*
 * Launches the app's launcher activity under Robolectric and prints what its first screen shows:
 * the title, the grid's column count, each grid cell's text and each banner child's text. main
 * runs start through JUnitCore, so the RobolectricTestRunner named on the class sets up the
 * Android environment. The process exits with 0 on success and 1 after printing any failures.
 */
package com.galberia.wizkidnyimbozotempya;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start: brings the app up under Robolectric, which stands in for Android here. It starts the
 * activity that the manifest names for MAIN/LAUNCHER, as the launcher does, and prints what its
 * screen shows. Not a test: it asserts nothing. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // runClasses goes through the class's @RunWith runner. A bare call to start() would run
        // outside the Robolectric environment.
        Result result = JUnitCore.runClasses(StartApp.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void start() throws ClassNotFoundException {
        // setPackage limits the query to this app, so only its own MAIN/LAUNCHER activities match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Takes the first match. An empty list throws here and fails the run.
        String launcher = found.get(0).activityInfo.name;
        launch.setClassName(RuntimeEnvironment.getApplication(), launcher);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(android.app.Activity.class), launch).setup();
        // Requires the launcher activity to be a DashboardActivity; any other class makes this
        // cast throw.
        DashboardActivity screen = (DashboardActivity) controller.get();

        System.out.println("Launcher activity: " + launcher);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recyclerView);
        System.out.println("Grid (" + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount()
                + " columns):");
        // Only the children the RecyclerView has laid out are listed. Each one must be a TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  - " + ((TextView) grid.getChildAt(i)).getText());
        }
        ViewGroup banner = (ViewGroup) screen.findViewById(R.id.contentAdLayout);
        for (int i = 0; i < banner.getChildCount(); i++) {
            System.out.println("Banner: " + ((TextView) banner.getChildAt(i)).getText());
        }
        // Takes the activity through the rest of its lifecycle so its onPause, onStop and
        // onDestroy also run.
        controller.pause().stop().destroy();
    }
}
