package com.galberia.wizkidnyimbozotempya;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: the banner is a plain placeholder and no
 * ad is fetched or counted.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText(R.string.banner_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
        banner.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
        layout.removeAllViews();
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The ad service counts page views for interstitials; the stand-in shows none, so it has
     * nothing to count.
     */
    static void onPageShown() {
    }
}
