/*
 * Grid layout manager that, on tablets, raises its column count so each column stays close to the
 * width it would have if the whole screen were split into the starting count. The count is
 * recomputed when the RecyclerView attaches; if the view has no width yet, a one-shot global
 * layout listener recomputes it after layout. The starting count is the first one ever set, kept
 * in the spanCount field.
 */
package com.galberia.wizkidnyimbozotempya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly, so the manager keeps no strong link to the view; after detach get() returns
     * null and computeSpanCount falls back to the starting count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Has no initializer, so the value setSpanCount stores while the superclass constructor runs
     * is not reset afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        // Zero width means the view has not been laid out yet; the listener recomputes the count
        // once it has.
        if (recyclerViewWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.isTablet(context)) {
            return minSpanCount;
        }

        int targetColumnWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;

        // With a starting count of 2, a 1200 px screen gives a target of 600. For a 1800 px view,
        // 2 columns give delta 300, 3 give 0, and 4 give 150, which is larger than the previous 0,
        // so 3 is returned.
        int minDelta = Integer.MAX_VALUE;
        int previousDelta = Integer.MAX_VALUE;
        int newSpanCount = minSpanCount;

        // try up to 9 span counts, stopping once the column width moves away from the target
        for (int i = 0; i < 9; i++) {
            int currentSpanCount = minSpanCount + i;
            int currentDelta = Math.abs((recyclerViewWidth / currentSpanCount) - targetColumnWidth);
            if (currentDelta < minDelta) {
                newSpanCount = currentSpanCount;
                minDelta = currentDelta;
            } else if (currentDelta > previousDelta) {
                return newSpanCount;
            }
            previousDelta = currentDelta;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the first count, given at construction, as the starting count of every recompute.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }

    /**
     * Registered only when the view has zero width; it recomputes the count from the starting
     * spanCount and applies it through the view's layout manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so this handler runs only once per registration; the
            // older removal method covers platform versions before Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
