/*
 * Keeps this TextView reporting itself as focused and ignores focus losses, so focus-dependent
 * TextView behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev603083.app646781;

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

	@Override
	public boolean isFocused() {
		return true; // pretend to be always focused
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losses are dropped; only gaining focus reaches TextView.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus losses are likewise not passed on.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
