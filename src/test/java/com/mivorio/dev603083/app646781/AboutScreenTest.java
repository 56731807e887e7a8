/*
 * Opens the About56099 screen through Robolectric and checks its texts, which link buttons it
 * shows, and what each click starts. An https link goes out as a Custom Tabs view intent and
 * another scheme as a plain view intent. A link that no activity takes ends in a toast. The last
 * test follows the up arrow back to DashboardActivity.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
	/**
	 * Extra key that a Custom Tabs launch puts on its view intent; its presence tells a tab apart
	 * from a plain app launch.
	 */
	private static final String CUSTOM_TAB_SESSION = "android.support.customtabs.extra.SESSION";

	private About56099 open() {
		// setup() runs the activity through create, start and resume, so its views are filled in
		// before a test reads them.
		return Robolectric.buildActivity(About56099.class).setup().get();
	}

	private static int visibility(About56099 about, int id) {
		return about.findViewById(id).getVisibility();
	}

	@Test
	public void showsTextsAndOnlyLinkedButtons_webLinkOpensInCustomTab_otherSchemeInApp() {
		About56099 about = open();

		assertEquals("Example Studio", ((TextView) about.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, visibility(about, R.id.title));
		String description = ((TextView) about.findViewById(R.id.description)).getText().toString();
		// The description must hold its phrase with no literal tag, so markup in the string was
		// rendered rather than shown; the text itself is the failure message.
		assertTrue(description, description.contains("weekly podcast") && !description.contains("<b>"));
		assertEquals(View.VISIBLE, visibility(about, R.id.buttonLayout));
		// Only the twitter and website links are set in the shipped strings.
		assertEquals(View.GONE, visibility(about, R.id.aboutUsFacebook));
		assertEquals(View.GONE, visibility(about, R.id.aboutUsLinkedIn));
		assertEquals(View.GONE, visibility(about, R.id.aboutUsGooglePlus));
		assertEquals(View.GONE, visibility(about, R.id.contentAdLayout));

		about.findViewById(R.id.aboutUsWebsite).performClick();
		// getNextStartedActivity hands out intents in start order and removes each one, so this
		// read and the next each see only their own click.
		Intent tab = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals(Uri.parse("https://www.example.com/"), tab.getData());
		assertTrue(tab.hasExtra(CUSTOM_TAB_SESSION));

		about.findViewById(R.id.aboutUsTwitter).performClick();
		Intent app = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("twitter", app.getData().getScheme());
		assertFalse(app.hasExtra(CUSTOM_TAB_SESSION));
	}

	@Test
	public void linkNothingTakes_showsToastInsteadOfCrashing() {
		About56099 about = open();
		// With activity checks on, a start that nothing resolves throws, so both clicks below go
		// down the screen's failure path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		about.findViewById(R.id.aboutUsWebsite).performClick();
		assertEquals("Could not open https://www.example.com/", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.aboutUsTwitter).performClick();
		assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void upReturnsToDashboard_andScreenTitlesFollowTheClassArray() {
		About56099 about = open();
		assertEquals(3, about.activityIndex);
		assertEquals("Links", ActivityIdResolver.getName(about, 2));

		// The home item finishes this screen and starts the dashboard in its place.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertEquals(DashboardActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertTrue(about.isFinishing());
	}
}
