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
	 * Uses the ScrimInsetsFrameLayout styleable. Attribute index 0 supplies this drawable, and
	 * when it is unset nothing is painted.
	 */
	private Drawable statusBarBackground;
    private Rect rect;

    private InsetsCallback insetsCallback;
    
	private Rect rect2 = new Rect();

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

        a.recycle();

        // Disabled until fitSystemWindows supplies insets, and re-enabled then only if a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (rect != null && statusBarBackground != null) {
            int saved = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            rect2.set(0, 0, width, rect.top);
            statusBarBackground.setBounds(rect2);
            statusBarBackground.draw(canvas);

            // Bottom
            rect2.set(0, height - rect.bottom, width, height);
            statusBarBackground.setBounds(rect2);
            statusBarBackground.draw(canvas);

            // Left
            rect2.set(0, rect.top, rect.left, height - rect.bottom);
            // The side strips run from rect.top to height - rect.bottom, so the corners are not
            // painted twice. Example: height 1920 with top 63 and bottom 126 gives y 63 to 1794.
            statusBarBackground.setBounds(rect2);
            statusBarBackground.draw(canvas);
            
            // Right
            rect2.set(width - rect.right, rect.top,
                    width, height - rect.bottom);
            statusBarBackground.setBounds(rect2);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect don't alter drawing.
        rect = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        
        // Returning true consumes the insets, so children never receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable invalidate this view. It is removed on detach so no
        // reference to a detached view remains.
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
