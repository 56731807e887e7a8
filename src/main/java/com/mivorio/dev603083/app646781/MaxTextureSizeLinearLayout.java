/*
 * Captures the largest bitmap size a hardware-accelerated canvas supports into the static fields
 * of TextureSize, by drawing once and then switching its own drawing off.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout normally skips onDraw, so drawing is switched on here to get the first
		// call.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// record the largest bitmap the hardware canvas supports, then stop drawing
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Set after the first draw whether or not sizes were recorded, so on a software canvas the
		// fields stay untouched.
		setWillNotDraw(true);
	}
}
