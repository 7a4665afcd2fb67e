/*
 * A TextView that always reports itself focused and passes only focus gains on to TextView, so
 * focus-dependent behaviour such as marquee scrolling can stay active after focus moves elsewhere.
 * Focus losses, both of the view and of its window, are dropped before TextView sees them.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Always reports the view as focused.
	 * 
	 * @return true
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
	
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is never passed to TextView, so its focus-loss handling does not run.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

	@Override
    public void onWindowFocusChanged(boolean focused) {
        // The same filter for window focus: only gains reach TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
