/*
 * Maps screens to positions in the activity_000_classes array and back: resolve matches a screen's
 * simple class name against the array, and getName builds a title resource name from an index and
 * looks it up by name at run time.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Maps screens to their place in R.array.activity_000_classes (simple class names) and back.
 */
public class ActivityIdResolver {

	/**
	 * This screen's index in the class array, or -1 when it is not listed.
	 */
	public static int resolve(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		return Arrays.asList(classes).indexOf(activity.getClass().getSimpleName());
	}

	/**
	 * The title of the screen at that index (its "<class>_activity_title" string).
	 */
	public static String getName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array throws here, before any resource lookup is made.
		int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
		return context.getString(titleId);
	}
}
