package com.quarevio.ali;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Sets the span-size dynamically to achieve square grid columns in one-pane mode.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Cache the info of the current recycler-view.
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    // Cache the current span-count.
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Cached because computeSpanCount starts from it. After each recompute, the next one
        // starts from the last result.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the layout manager does not keep a detached view alive.
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Define how do we tweak our span count.
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        // The width is 0 before the first layout pass. The listener runs the computation again
        // once a width is known.
        if (recyclerView.getWidth() == 0) {
            // Oops, too early. Try again after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return initialSpanCount;
        }

        // Only compute square columns if we are in single-pane mode.
        final Context ctx = recyclerView.getContext();
        int minScore = Integer.MAX_VALUE; // how far off are we from a square columns grid?
        int bestSpanCount = initialSpanCount; // span count with minimum score
        if (ScreenUtils.isSinglePane(ctx)) {
            // Desired column size: square.
            final int desiredWidth = recyclerView.getWidth();
            // For example, a 1920 px screen with an initial span of 2 gives a desired height of
            // 960 px.
            final int desiredHeight = ScreenUtils.getScreenHeight(ctx) / initialSpanCount;
            int previousScore = Integer.MAX_VALUE;

            // Try up to nine column counts, starting from the initial one.
            for (int i = 0; i < 9; i++) {
                // How far are we from the desired column size?
                int score = Math.abs(desiredWidth / (i + initialSpanCount) - desiredHeight);
                // Width 1080 and height 960, starting at 2: span 2 gives 540 (score 420), span 3
                // gives 360 (score 600). The score grows, so the loop stops and 2 is kept.
                if (score < minScore) {
                    minScore = score;
                    bestSpanCount = i + initialSpanCount;
                } else if (score > previousScore) {
                    // We are getting further and further away: break.
                    break;
                }
                previousScore = score;
            }
        }

        return bestSpanCount;
    }

    /**
     * Recomputes the span count once the recycler view has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older, since-renamed removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Removed before recomputing, so it fires only once per width-0 attempt.
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
