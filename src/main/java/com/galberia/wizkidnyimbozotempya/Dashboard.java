package com.galberia.wizkidnyimbozotempya;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the action bar and the banner, and lists the other screens of the
 * navigation list by title; tapping one opens it.
 */
public class Dashboard extends DashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] names = getActivityClassNames();
        final List<ComponentName> screens = new ArrayList<ComponentName>();
        for (int i = 0; i < names.length; i++) {
            if (i != navIndex) {
                screens.add(new ComponentName(this, getPackageName() + "." + names[i]));
            }
        }
        recyclerView.setAdapter(new ScreenAdapter(screens));
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    /**
     * The title of a screen is its label in the manifest.
     */
    CharSequence getScreenTitle(ComponentName screen) {
        try {
            return getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return screen.getShortClassName();
        }
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ComponentName> screens;

        ScreenAdapter(List<ComponentName> screens) {
            this.screens = screens;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            view.setMinHeight(getResources().getDimensionPixelSize(R.dimen.grid_item_height));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ComponentName screen = screens.get(position);
            ((TextView) holder.itemView).setText(getScreenTitle(screen));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent().setComponent(screen));
                }
            });
        }

        @Override
        public int getItemCount() {
            return screens.size();
        }
    }
}
