package com.galberia.wizkidnyimbozotempya;

import android.content.Context;
import android.content.Intent;

final class ShareUtils {
    private ShareUtils() {
    }

    /**
     * A chooser for a plain text ACTION_SEND naming the app and its store page.
     */
    static Intent createShareIntent(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
