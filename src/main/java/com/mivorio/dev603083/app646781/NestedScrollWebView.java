/*
 * A WebView that acts as a nested scrolling child, forwarding every NestedScrollingChild method to
 * a NestedScrollingChildHelper built in init, which each constructor calls. onTouchEvent turns
 * vertical finger movement into a pre-scroll and a scroll dispatch to a nested scrolling parent.
 * Between those dispatches it tracks how far the view itself moved in its window, so that later
 * events of the same gesture reach the WebView in a steady coordinate frame.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Holds the link to the current nested scrolling parent and the enabled flag, so the view
	 * keeps no such state of its own.
	 */
	private NestedScrollingChildHelper childHelper;

	/**
	 * Raw y of the previous touch event, corrected by window offsets, so the next delta counts
	 * only finger movement and not view movement.
	 */
	private int lastTouchY;
	/**
	 * Sum of the window offsets reported by the parent since ACTION_DOWN; it is added to each
	 * incoming event's location.
	 */
	private int totalOffsetY;
	/**
	 * Output arrays reused on every move to avoid allocation; index 1 carries the vertical value.
	 */
	private final int [] windowOffset = new int[2];
	private final int [] consumed = new int[2];

	public NestedScrollWebView(Context context) {
		super(context);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		init();
	}

	private void init() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
										int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Copied before the event is shifted, so the MOVE branch can hand the WebView an event
		// moved only by this event's offsets; it is recycled on every path.
		MotionEvent eventCopy = MotionEvent.obtain(event);

		final int actionMaskedEvent = MotionEventCompat.getActionMasked(event);
		if (actionMaskedEvent == MotionEvent.ACTION_DOWN) {
			// Reset before the offset is applied, so a new gesture starts unshifted.
			totalOffsetY = 0;
		}

		// Read before offsetLocation, so lastTouchY and deltaY use the raw position.
		int touchY = (int)event.getY();

		event.offsetLocation(0.0f, totalOffsetY);

		switch (actionMaskedEvent) {
			// Other actions are not passed to the WebView, and the method returns false for them.
			default:
				break;

			case MotionEvent.ACTION_DOWN:
				lastTouchY = touchY;
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting the finger, a cancel, or a second pointer going down or up ends the
				// nested scroll.
				stopNestedScroll();
				result = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: last 300, now 280 gives 20, a request to
				// scroll the content down by 20.
				int deltaY = lastTouchY - touchY;

				if (dispatchNestedPreScroll(0, deltaY, consumed, windowOffset)) {
					// The parent took part of the delta. windowOffset[1] is how far this view
					// moved in the window during that scroll.
					deltaY -= consumed[1];
					eventCopy.offsetLocation(0, windowOffset[1]);
					totalOffsetY += windowOffset[1];
				}

				final int oldY = getScrollY();
				lastTouchY = touchY - windowOffset[1];
				// Works out what the WebView would consume without going above the top. For
				// example, with oldY 10 and deltaY -30, newScrollY is 0, dyConsumed is -10 and
				// dyUnconsumed is -20, and the -20 is offered to the parent.
				final int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
					lastTouchY -= windowOffset[1];
					eventCopy.offsetLocation(0, windowOffset[1]);
					totalOffsetY += windowOffset[1];
				}

				// The copy, not the shifted original, goes to the WebView, so moves are measured
				// against where the view now sits.
				result = super.onTouchEvent(eventCopy);
				break;
		}
		eventCopy.recycle();

		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int nestedScrollAxes) {
		return childHelper.startNestedScroll(nestedScrollAxes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}
}
