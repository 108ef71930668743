/*
 * Base screen for dashboard activities, whose subclasses decide whether the action bar is hidden
 * and whether a banner ad loads; every creation is reported through AdHelper.onPageShown. When the
 * action bar is shown, navIndex becomes this class's position in getActivityClassNames. The
 * options menu adds a share item that opens the intent from ShareUtils; other items go to
 * MenuHelper, then to the superclass.
 */
package com.galberia.wizkidnyimbozotempya;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView adImageView;
    /**
     * Stays -1 when the action bar is hidden or no entry matches this class.
     */
    int navIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldHideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            if (navIndex == -1) {
                final String[] activityNames = getActivityClassNames();
                final String className = getClass().getName();
                final String packageName = getPackageName() + ".";
                // Entries are short names joined to the package; with package
                // com.galberia.wizkidnyimbozotempya and entry Home at index 1, the class
                // com.galberia.wizkidnyimbozotempya.Home gets navIndex 1, while a class in a
                // subpackage never matches.
                for (int i = 0; i < activityNames.length; i++) {
                    if (className.equals(packageName + activityNames[i])) {
                        navIndex = i;
                        break;
                    }
                }
            }
        }
        if (shouldShowAds()) {
            AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        }
        AdHelper.onPageShown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after the XML menu is inflated, and shown in the action bar only when
        // there is room.
        MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adImageView != null) {
            adImageView.setImageDrawable(null);
            adImageView.setBackgroundDrawable(null);
            adImageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareUtils.createShareIntent(this));
            return true;
        } else if (MenuHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * True keeps the action bar hidden and skips the navIndex lookup.
     */
    protected abstract boolean shouldHideActionBar();

    /**
     * True loads a banner into the contentAdLayout view during onCreate.
     */
    protected abstract boolean shouldShowAds();
}
