/*
 * A RecyclerView that, when removed from its window, swaps its adapter for none, so a detached
 * view no longer holds the adapter or the item views it was showing.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Custom RecyclerView that clears the adapter when removed from window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle the existing item views rather than
        // keep them for a next adapter.
        swapAdapter(null, true);
    }

}
