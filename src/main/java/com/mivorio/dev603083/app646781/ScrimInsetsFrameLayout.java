/*
 * Paints a drawable over the edges of the frame that system window insets cover. fitSystemWindows
 * stores the insets, enables drawing when an insetForeground drawable was loaded, and schedules a
 * redraw; draw then paints the drawable as four strips above the children. The drawable uses this
 * view as its callback only while the view is attached.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a drawable over the system window inset areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable insetsDrawable;
	private Rect insets;
	private Rect tempBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	/**
	 * Helper method to load the attributes.
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a != null) {
			insetsDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			a.recycle();

			// Drawing stays off until fitSystemWindows knows insets exist and whether there is a
			// drawable to paint.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first, so the strips cover them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null) {
			if (insetsDrawable != null) {
				int saveCount = canvas.save();
				// Offsetting by the scroll pins the strips to the visible area. For a 1080x1920
				// view with top inset 63 and bottom 126, the strips cover rows 0-63 and 1794-1920;
				// side strips span only 63-1794, so corners are not painted twice.
				canvas.translate(getScrollX(), getScrollY());
				// Top
				tempBounds.set(0, 0, width, insets.top);
				insetsDrawable.setBounds(tempBounds);
				insetsDrawable.draw(canvas);

				// Bottom
				tempBounds.set(0, height - insets.bottom, width, height);
				insetsDrawable.setBounds(tempBounds);
				insetsDrawable.draw(canvas);

				// left
				tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
				insetsDrawable.setBounds(tempBounds);
				insetsDrawable.draw(canvas);

				// right
				tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				insetsDrawable.setBounds(tempBounds);
				insetsDrawable.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so the caller's rectangle can be reused without changing the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(insetsDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so children do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetsDrawable != null) {
			insetsDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetsDrawable != null) {
			insetsDrawable.setCallback(null);
		}
	}

	/**
	 * Sets the callback for inset changes.
	 */
	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsCallback {
	}
}
