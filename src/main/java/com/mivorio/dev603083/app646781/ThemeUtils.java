/*
 * getTheme and readColor work together. The first builds a fresh copy of a context's theme with a
 * style laid on top; the second reads the text colour from any theme.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes, e.g. the toolbar theme and the colour its text and icons use.
 */
public class ThemeUtils {

	/**
	 * The resource id a theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references from one attribute to another until a final value is reached.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	public static Resources.Theme getTheme(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The context's theme is copied first, so the style is laid over it rather than over an
		// empty theme, and the context's own theme is left unchanged.
		theme.setTo(context.getTheme());
		// force true lets the style's values replace values already in the copied theme.
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour (white when it has none).
	 */
	public static int readColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}
}
