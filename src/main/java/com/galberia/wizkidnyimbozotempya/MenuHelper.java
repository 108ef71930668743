package com.galberia.wizkidnyimbozotempya;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu items that every screen handles alike.
 */
final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * The up item finishes the activity; any other item is left to the caller.
     */
    static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
