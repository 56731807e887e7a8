/*
 * Builds each of the app's custom views in a bare activity, with XML attributes made by
 * Robolectric's attribute set builder. Each test then measures, lays out, draws or sends touch
 * events to the view and checks the resulting sizes, pixels, offsets or callbacks. Two tests read
 * private fields by reflection, so renaming fadeAnimation or mDivider breaks them. TextureSize
 * holds static fields, so its test resets them first.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The drawable reports 200 by 100 px, a 2:1 shape from which every size below is derived;
	 * ratioParent names the ancestor that caps the width.
	 */
	private AspectRatioImageView ratioView(String fit, float widthRatio, float heightRatio, int parentId) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fit)
				.addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
				.addAttribute(R.attr.heightRatio, String.valueOf(heightRatio))
				.addAttribute(R.attr.ratioParent, "@id/" + activity.getResources().getResourceEntryName(parentId)).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ColorDrawable drawable = new ColorDrawable(Color.RED) {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 100; }
		};
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawable() {
		AspectRatioImageView view = ratioView("width", 1, 1, R.id.toolbar);
		measure(view, 320, 1000);
		// Fitting width takes all 320 px and derives the height from 2:1: 320 / 2 = 160.
		assertEquals(160, view.getMeasuredHeight());

		view = ratioView("height", 1, 1, R.id.toolbar);
		measure(view, 1000, 150);
		// Fitting height takes 150 px and derives the width: 150 * 2 = 300.
		assertEquals(300, view.getMeasuredWidth());

		view = ratioView("width|height", 1, 1, R.id.toolbar);
		measure(view, 300, 300);
		// Fitting both inside 300 by 300: the width bound is the tighter one, so the view is 300
		// wide and 300 / 2 = 150 high.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// Capped by the named ancestor: half of its fixed 400px width.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.toolbar);
		view = ratioView("width|height", 0.5f, 1, R.id.toolbar);
		ancestor.addView(view);
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		measure(view, 1000, 1000);
		// A ratio of 0.5 on 400 gives a 200 px width cap, and the 2:1 drawable makes the height
		// 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// No ancestor has the id: the walk ends at the window's root, with no cap.
		ancestor.setId(View.NO_ID);
		measure(view, 1000, 1000);
		assertEquals(1000, view.getMeasuredWidth());
	}

	@Test
	public void tintableImageViewTintsFromItsListAndFollowsPressedState() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		// A tint attribute alone is enough for the constructor to set a color filter.
		assertTrue(view.getColorFilter() != null);

		ColorStateList list = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
				new int[] {Color.RED, Color.BLUE});
		// Resource 0 with a state list: the pressed state picks red and any other state picks
		// blue, so the filter changes when the pressed state does.
		TintableImageView.setTintedImage(view, 0, list);
		view.setPressed(true);
		int pressed = view.getColorFilter().hashCode();
		view.setPressed(false);
		assertFalse(pressed == view.getColorFilter().hashCode());
		// Passing null as the list clears any filter set before.
		TintableImageView.setTintedImage(view, 0, null);
		assertEquals(null, view.getColorFilter());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimInsetsLayoutsDrawTheirDrawableOverTheInsets() {
		// Native graphics mode makes the canvas write real pixels, so getPixel below reads what
		// was drawn; the inset drawable is plain red.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs),
				new ScrimInsetsRelativeLayout(activity, attrs)};
		for (ViewGroup layout : layouts) {
			// Each layout is fixed at 100 by 100 px, so the pixel rows checked below fall in known
			// bands.
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 100);
			Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(before));
			assertEquals(0, before.getPixel(50, 5));

			// Insets of 10 px at the top and 20 px at the bottom fill rows 0 to 9 and 80 to 99
			// with red, so rows 5 and 90 are red and row 50 stays clear.
			if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20));
			if (layout instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20));
			if (layout instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20));
			Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(after));
			assertEquals(Color.RED, after.getPixel(50, 5));
			assertEquals(Color.RED, after.getPixel(50, 90));
			assertEquals(0, after.getPixel(50, 50));
		}
	}

	@Test
	public void slidingPanelTakesItsDurationAndHidesAtTheAnimationEnd() throws Exception {
		// slideDuration becomes the fade animation's duration in milliseconds.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "120").build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		activity.setContentView(panel);
		Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
		field.setAccessible(true);
		Animation fade = (Animation) field.get(panel);
		assertEquals(120, fade.getDuration());
		panel.startAnimation(fade);
		// Advancing 500 ms runs past the 120 ms animation, and its end leaves the panel GONE.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(View.GONE, panel.getVisibility());
	}

	/**
	 * Nested scrolling parent that accepts every scroll, sums the dy it is offered before the
	 * child scrolls, and consumes half of it.
	 */
	static class Parent extends FrameLayout implements NestedScrollingParent {
		int preScrolled;
		Parent(android.content.Context context) { super(context); }
		@Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
		@Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			preScrolled += dy;
			consumed[1] = dy / 2;
		}
	}

	@Test
	public void nestedScrollWebViewHandsItsDragsToTheParent() {
		Parent parent = new Parent(activity);
		NestedScrollWebView webView = new NestedScrollWebView(activity);
		parent.addView(webView);
		activity.setContentView(parent);
		long t = SystemClock.uptimeMillis();
		// A down at y 500 starts a nested scroll, which finds the parent above.
		webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
		assertTrue(webView.hasNestedScrollingParent());
		webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
		// Moving from y 500 to 480 offers the parent dy = 500 - 480 = 20 before the web view
		// scrolls.
		assertEquals(20, parent.preScrolled);
		webView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 480, 0));
		assertFalse(webView.hasNestedScrollingParent());
	}

	/** Asks for a divider above the first content item only. */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		Holder(View view) { super(view); }
		@Override public boolean shouldDrawDivider() { return getLayoutPosition() == 1; }
	}

	@Test
	public void selectiveDividerGivesSpacingBeforeTheFirstAndAfterTheLastItem() throws Exception {
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
				return new Holder(new TextView(activity));
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {}
			@Override public int getItemCount() { return 4; }
		});
		// Made with null attributes for a vertical list; getItemOffsets and onDraw are called by
		// hand below, so it is never added to the RecyclerView.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 200, 400);
		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int divider = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
		// Item 1 asks for a divider and so gets padding, divider and padding above it: were the
		// padding 16 px and the divider 2 px, its top would be 34. Item 3, the last, gets one
		// padding below; items 0 and 2 get nothing.
		int[][] expected = {{0, 0}, {padding + padding + divider, 0}, {0, 0}, {0, padding}};
		for (int i = 0; i < 4; i++) {
			Rect out = new Rect();
			decoration.getItemOffsets(out, recycler.getChildAt(i), recycler, new RecyclerView.State());
			assertEquals("top of " + i, expected[i][0], out.top);
			assertEquals("bottom of " + i, expected[i][1], out.bottom);
		}
		// the divider is drawn in the gap above the item, not over it
		decoration.onDraw(new Canvas(), recycler, new RecyclerView.State());
		Field field = SelectiveDividerItemDecoration.class.getDeclaredField("mDivider");
		field.setAccessible(true);
		Rect bounds = ((Drawable) field.get(decoration)).getBounds();
		// The divider's bounds end at item 1's top and are exactly the divider's height, so it
		// sits in the gap the offsets made.
		assertEquals(recycler.getChildAt(1).getTop(), bounds.bottom);
		assertEquals(divider, bounds.height());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsOnlyAHardwareCanvas() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// maxWidth is static and shared across tests, so it is reset before checking that it stays
		// 0.
		TextureSize.maxWidth = 0;
		Canvas hardware = new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		};
		// A plain Canvas is not hardware accelerated, so nothing is recorded; the hardware one's
		// 4096 by 2048 limits are the ones stored.
		layout.onDraw(new Canvas());
		assertEquals(0, TextureSize.maxWidth);
		layout.onDraw(hardware);
		assertEquals(4096, TextureSize.maxWidth);
		assertEquals(2048, TextureSize.maxHeight);
	}
}
