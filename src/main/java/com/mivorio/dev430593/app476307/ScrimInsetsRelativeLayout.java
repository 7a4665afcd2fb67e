/*
 * A RelativeLayout that keeps the insets from fitSystemWindows and, once they and a drawable are
 * present, paints that drawable into the top, bottom, left and right inset strips after drawing
 * its children. It shares the ScrimInsetsFrameLayout styleable for its attributes.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	/**
	 * Taken from index 0 of the ScrimInsetsFrameLayout styleable; null if not set.
	 */
	private Drawable statusBarBackground;
    /**
     * Null until fitSystemWindows runs, which skips painting in draw.
     */
    private Rect lastInsets;

    private InsetsCallback insetsCallback;
    
	/**
	 * Reused for each strip, so no Rect is allocated per frame.
	 */
	private Rect tempRect = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if (a == null) {
            return;
        }
        statusBarBackground = a.getDrawable(0);

        // The TypedArray is recycled once the drawable has been read.
        a.recycle();

        // Stays off until fitSystemWindows enables drawing for a present drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted over the already-drawn children.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && statusBarBackground != null) {
            int saved = canvas.save();
            // Counters the scroll offset so the strips stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            // Example: width 1440 and a top inset of 84 give the rect (0, 0) to (1440, 84).
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            // Example: height 2560 and a bottom inset of 168 give y from 2392 to 2560.
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side strips run from lastInsets.top to height - lastInsets.bottom, so the corners
            // are not painted twice. Example: height 1920 with top 63 and bottom 126 gives y 63 to
            // 1794.
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);
            
            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top,
                    width, height - lastInsets.bottom);
            // Example: width 1440 and a right inset of 168 give x from 1272 to 1440.
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Removes the translation saved above.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        // Redraws on the next animation frame with the new strips.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        
        // Returning true reports the insets as consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback is set only while attached and removed in onDetachedFromWindow.
        if (statusBarBackground != null) statusBarBackground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) statusBarBackground.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
        
    }
}
