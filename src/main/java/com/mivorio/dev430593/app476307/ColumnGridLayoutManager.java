package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout Manager for RecyclerView that uses a grid pattern as layout. The grid of items is organized in several columns that positions auto-magically.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Detects when recyclerview has finished to render layout and re-calculate span count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Casts the attached manager and sets its count from this outer manager's lastSpanCount,
         * now that the width is known.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // called when layout end.
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16, so older releases need the
            // deprecated name. Removing first makes this updater fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
            layout.setSpanCount(computeSpanCount(lastSpanCount));
        }

    }

    protected int lastSpanCount;
    /**
     * Held weakly so the manager does not keep a detached view alive. It is empty until attach, so
     * computeSpanCount returns its fallback then.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the number of columns based on their preferred width. Fallbacks to given span count if the number of columns can't be calculated correctly at the moment.
     */
    protected final int computeSpanCount(int fallback) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return fallback;
        }
        // A width of 0 means the view is not measured yet. Each such call registers its own
        // one-shot updater.
        if (rv.getWidth() == 0) {
            // re-calc span count when recyclerview finishes layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return fallback;
        }
        int spanCount = fallback;
        Context context = rv.getContext();
        if (ThemeUtils.isTablet(context)) {
            int width = rv.getWidth();
            // fallback must be at least 1, because it divides the screen width and is the first
            // count tried.
            int columnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            int diff = Integer.MAX_VALUE;
            int lastDiff = diff;
            // Tries at most 9 counts and stops once the gap grows. Example: screen 1200, fallback
            // 3, target 400, width 1600. 3 gives 533 (gap 133), 4 gives 400 (gap 0), 5 gives 320
            // (gap 80, grown), so the result is 4.
            for (int i = fallback; i < fallback + 9; i++) {
                int newDiff = Math.abs(width / i - columnWidth);
                if (newDiff < diff) {
                    spanCount = i;
                    diff = newDiff;
                } else if (newDiff > lastDiff) {
                    break;
                }
                lastDiff = newDiff;
            }
        } else {
            int width = rv.getWidth();
        }
        // On non-tablets the fallback is returned unchanged.
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so later recomputes, including the deferred one, start from the count in use.
        lastSpanCount = spanCount;
    }
}
