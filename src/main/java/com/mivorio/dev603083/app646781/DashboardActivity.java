/*
 * Builds the start screen at runtime. For each entry of the class-name array it adds a button, and
 * a tap starts the activity of that name in this app's package. No Up button appears, because the
 * screen is neither a detail screen nor parent-reachable.
 */
package com.mivorio.dev603083.app646781;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The start screen: one button per screen named in R.array.activity_000_classes, labelled with that
 * screen's title; a tap starts that screen.
 */
public class DashboardActivity extends MivorioActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		LinearLayout buttons = findViewById(R.id.dashboard_buttons);
		final String[] classNames = getParentClassNamesArray();
		// The button label is looked up through ActivityIdResolver with the same index i that
		// picks the class name.
		for (int i = 0; i < classNames.length; i++) {
			// Entries are names relative to the package: an entry "X" becomes the package name, a
			// dot, then "X".
			final String className = getPackageName() + "." + classNames[i];
			Button button = new Button(this);
			button.setText(ActivityIdResolver.getName(this, i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClassName(DashboardActivity.this, className));
				}
			});
			buttons.addView(button);
		}
	}

	/**
	 * MivorioActivity.onCreate calls this before its toolbar lookup. The layout must contain
	 * dashboard_buttons, which onCreate fills.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}
}
