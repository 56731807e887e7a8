/*
 * Spaces and separates RecyclerView items in a linear list. getItemOffsets reserves room for a
 * divider, padding and edge spacing, and onDraw paints the theme's listDivider drawable in that
 * room at each item's leading edge. Position 0 is treated as a header and never gets a divider. A
 * view holder implementing DividerFilter chooses per item; others use defaultDivide, which stays
 * false here.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Reads the theme's listDivider; index 0 because the array holds one attribute.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		mDivider = a.getDrawable(0);
		a.recycle();
		// Only LinearLayoutManager's two orientations are accepted.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		mOrientation = orientation;
		// Always true here, so position 1 is the first content item.
		hasHeader = true;
		mPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		mSpacing = mPadding;
	}

	private boolean shouldDivide(View current, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(current);
		boolean shouldDivide;
		if (holder instanceof DividerFilter) {
			shouldDivide = ((DividerFilter) holder).shouldDrawDivider();
		} else
			shouldDivide = defaultDivide;
		return shouldDivide;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int itemPosition = parent.getChildLayoutPosition(view);
		// Requires an adapter to be set.
		int lastPosition = parent.getAdapter().getItemCount() - 1;
		// extra spacing before the first item (after the header) and after the last one
		int top;
		int bottom;
		// With a header and 10 items, position 1 gets leading spacing and position 9 gets trailing
		// spacing. With only positions 0 and 1, position 1 takes the first branch and gets no
		// trailing spacing.
		if (itemPosition == (hasHeader ? 1 : 0)) {
			top = mSpacing;
			bottom = 0;
		} else if (itemPosition == lastPosition) {
			bottom = mSpacing;
			top = 0;
		} else {
			bottom = 0;
			top = 0;
		}
		if (itemPosition > 0 && shouldDivide(view, parent)) {
			top += mPadding;
			// Leading offset = spacing + padding + divider size; with spacing and padding of 16
			// and a 1px divider, position 1 gets 33. Horizontal lists reuse top and bottom as left
			// and right.
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, top + mDivider.getIntrinsicHeight(), 0, bottom);
			} else {
				outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(top + mDivider.getIntrinsicWidth(), 0, bottom, 0);
			}
		} else {
			if (mOrientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, top, 0, bottom);
			else
				outRect.set(top, 0, bottom, 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL)
			drawVertical(canvas, parent);
		else
			drawHorizontal(canvas, parent);
	}

	private void drawVertical(Canvas canvas, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();
		final int childCount = parent.getChildCount();
		final int dividerHeight = mDivider.getIntrinsicHeight();
		// Starts at 1, so the first attached child is never given a divider, whatever its adapter
		// position.
		for (int i = 1; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			if (shouldDivide(child, parent)) {
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// The divider ends at the child's leading edge outside its margin, in the gap the
				// offsets reserve, and follows its translation (+0.5, then truncated), so it moves
				// with item animations.
				final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
				final int top = bottom - dividerHeight;
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	private void drawHorizontal(Canvas canvas, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();
		final int childCount = parent.getChildCount();
		final int dividerWidth = mDivider.getIntrinsicWidth();
		for (int i = 1; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			if (shouldDivide(child, parent)) {
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// Same placement as drawVertical, along the x axis.
				final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
				final int left = right - dividerWidth;
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	private int mOrientation;
	private Drawable mDivider;

	/**
	 * mPadding is room between a divider and the item before it; mSpacing is extra room at the
	 * list's ends.
	 */
	private int mPadding;
	private int mSpacing;
	private boolean hasHeader;
	private boolean defaultDivide;

	public interface DividerFilter {
		/**
		 * Returns whether a divider belongs before this holder's item.
		 */
		boolean shouldDrawDivider();
	}
}
