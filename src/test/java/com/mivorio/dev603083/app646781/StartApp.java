/*
 * Launches the dashboard, lays out its window at 480 by 800, prints every visible text in
 * view-tree order, and draws the layout into a PNG under target. The native graphics mode is what
 * makes the drawn bitmap hold real pixels.
 */
package com.mivorio.dev603083.app646781;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does: launches the dashboard, prints the texts on screen and writes a
 * screenshot to target/dashboard.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Exact specs force the window to 480 by 800 whatever the shadow display reports, matching
		// the bitmap size below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist when the test runs.
		try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// Hidden text views are skipped. Groups are walked depth first, so the texts print from
		// top to bottom of the tree.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
