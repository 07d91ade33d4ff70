/*
 * Grid layout manager that can raise its span count so columns fit the attached RecyclerView's
 * width. columnCount keeps the requested count from the constructor or setSpanCount. The span
 * actually given to the grid is derived from it by calculateSpanCount when the view is attached.
 * If the view has no width yet, ColumnLayoutListener repeats that step once, on the next global
 * layout. The RecyclerView is held weakly between attach and detach. With no view, no width or
 * shouldAdaptColumns false, the requested count is used unchanged; otherwise the result is never
 * below it.
 */
package com.torretec.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Replaced by an empty reference on construction and on detach, so calculateSpanCount can
     * treat a missing view as the cue to keep the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Sets the grid to spanCount directly, without adapting it, and records it as the count that
     * later attaches and layouts start from.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // columnCount holds the constructor's count, or the last one given to setSpanCount; the
        // count computed from it goes to super so that it stays the reference.
        super.setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        if (recyclerView.getWidth() == 0) {
            // RecyclerView not width calculated, register listener to figure out width accurate
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // One listener is added on every call that finds a zero width; each removes itself
            // after a single global layout.
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // Target column width: the reference width shared out over the requested number of
            // columns.
            int dstWidth = DisplayUtils.getReferenceWidth(context) / columnCount;

            int bestOption = columnCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            int columns = columnCount;
            // At most nine counts are tried, from columnCount up to columnCount + 8.
            int maxCol = columns + 9;

            // pick the column count whose column width is closest to the target width
            while (columns < maxCol) {
                int columnWidth = width / columns;
                int diff = Math.abs(columnWidth - dstWidth);

                // The search stops at the first count whose distance exceeds the previous one, and
                // a tie keeps the smaller count. E.g. width 2400, reference width 1200,
                // columnCount 2 gives a target of 600: counts 2, 3, 4 give widths 1200, 800, 600
                // (diffs 600, 200, 0), then 5 gives 480 (diff 120), a rise, so 4 is returned.
                if (diff < minDiff) {
                    bestOption = columns;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;

                columns++;
            }

            return bestOption;
        }

        return columnCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Pre Jelly Bean
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the older name of the same call; removing first
                // keeps the listener to one run.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            // Post Jelly Bean
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set through super, as in onAttachedToWindow, so columnCount stays the reference.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
