/*
 * Checks that the launcher opens DashboardActivity and that its button row has one button per
 * screen, in order. Each button must be titled from the screen's string, start that screen's
 * activity, and point at an activity the manifest declares.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void launcherShowsOneButtonPerScreenAndEachOpensIt() {
		// Launcher intents are limited to this app's package, so only its own entry points match.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, PackageManager.MATCH_ALL);
		assertEquals(DashboardActivity.class.getName(), launchers.get(0).activityInfo.name);

		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		LinearLayout buttons = (LinearLayout) dashboard.findViewById(R.id.dashboard_buttons);
		// Must be in the same order as the buttons in dashboard_buttons.
		String[] screens = {"Podcast24176", "Website401365", "Website401366", "About56099"};
		String[] titles = {dashboard.getString(R.string.Podcast24176_activity_title),
				dashboard.getString(R.string.Website401365_activity_title),
				dashboard.getString(R.string.Website401366_activity_title),
				dashboard.getString(R.string.About56099_activity_title)};
		assertEquals(screens.length, buttons.getChildCount());
		for (int i = 0; i < screens.length; i++) {
			Button button = (Button) buttons.getChildAt(i);
			assertEquals(titles[i], button.getText().toString());
			// performClick returns true only when a click listener is set.
			assertTrue(button.performClick());
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			// Screen names are class names relative to the package.
			assertEquals(dashboard.getPackageName() + "." + screens[i], started.getComponent().getClassName());
			// resolveActivity returns null for an activity the manifest does not declare.
			assertNotNull(dashboard.getPackageManager().resolveActivity(started, 0));
		}
	}
}
