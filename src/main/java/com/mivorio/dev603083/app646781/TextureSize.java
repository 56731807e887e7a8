/*
 * Holds process-wide limits in static fields that are written elsewhere and read by apply. Any
 * activity can call apply to fall back to software drawing when its screen exceeds them.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it on its
 * first hardware draw (0 until then).
 */
public class TextureSize {
	static int maxWidth;
	static int maxHeight;

	/**
	 * When a recorded limit is smaller than the screen, the activity draws in software, which has
	 * no such limit, so nothing it shows is dropped by the hardware renderer.
	 */
	public static void apply(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// A zero limit is skipped, so nothing changes before the first record. For example, a
		// 1080x2340 screen with maxHeight 2048 switches to software.
		if ((maxWidth > 0 && metrics.widthPixels > maxWidth) || (maxHeight > 0 && metrics.heightPixels > maxHeight)) {
			activity.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
