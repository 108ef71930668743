package com.galberia.wizkidnyimbozotempya;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base for screens shown as a grid: a RecyclerView laid out by ColumnGridLayoutManager, with the
 * banner layout contentAdLayout below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    /**
     * Columns of the grid on a phone, and the starting count that ColumnGridLayoutManager widens.
     */
    static final int GRID_SPAN_COUNT = 2;

    protected RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and it must hold recyclerView.
        setContentView(R.layout.recycler_activity);
        recyclerView = findViewById(R.id.recyclerView);
        // The grid starts at GRID_SPAN_COUNT (2) columns, and ColumnGridLayoutManager may widen
        // it.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, GRID_SPAN_COUNT));
    }

    /**
     * The navigation list: the app's screens, as class names relative to the app package.
     */
    protected String[] getActivityClassNames() {
        // Each name is prefixed with the app package to get a class, and the array order is the
        // order of the list.
        return new String[] {"Dashboard", "Audioplayer_1581481255_2bbcab2b19", "Audioplayer_1581481256_a412e07421"};
    }
}
