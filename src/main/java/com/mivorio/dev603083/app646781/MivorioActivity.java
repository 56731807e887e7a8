/*
 * The abstract base activity. onCreate calls the subclass's setContentView hook, adopts the
 * layout's toolbar as the action bar when enabled, shows Up for detail or parent-reachable
 * screens, and passes the theme's primary colour to onToolbarSwatchReady. Subclasses answer the
 * abstract questions that drive these steps. onOptionsItemSelected uses the same answers to decide
 * whether Up finishes the screen or returns to the dashboard.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through the subclass's setContentView() hook, makes the
 * layout's toolbar the action bar and handles Up (back to the dashboard, or finish on a detail screen).
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, so that the toolbar is already in the content view.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives, possibly
			// none.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Up is shown when either answer is true. onOptionsItemSelected checks
			// isDetailActivity first, so a screen that is both only finishes.
			boolean up = isParentReachable() || isDetailActivity();
			actionBar.setDisplayHomeAsUpEnabled(up);
			actionBar.setHomeButtonEnabled(up);
		}
		// The toolbar colour is the theme's primary colour; a white tint means "use the toolbar theme's".
		TypedValue value = new TypedValue();
		// With resolveRefs true, value.data holds the colour itself. When the theme lacks
		// colorPrimary, the hook is not called.
		if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
			onToolbarSwatchReady(value.data, Color.WHITE);
		}
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		// Also sets the activity's own title, so the title is set even when there is no support
		// action bar.
		setTitle(titleId);
	}

	/**
	 * Called once the toolbar colour is known.
	 */
	protected void onToolbarSwatchReady(int swatch, int tint) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
		// Returns true only when both super's answer and the caller's result are true.
		return super.onCreateOptionsMenu(menu) && result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			if (isParentReachable()) {
				Intent intent = new Intent(this, DashboardActivity.class);
				// CLEAR_TOP together with SINGLE_TOP brings an existing dashboard forward and
				// finishes the screens above it, instead of stacking a new dashboard.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		// Other items, and Up on a screen that is neither a detail screen nor parent-reachable, go
		// to the default handling.
		return super.onOptionsItemSelected(item);
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	/**
	 * Answers whether the dashboard can be returned to: it can when it lists the activity among its
	 * screens (the parent class names).
	 */
	public static class ReachabilityChecker {
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof MivorioActivity)) {
				return false;
			}
			// Uses the activity's own class-name array and accepts a match on either its simple
			// name or its fully qualified name.
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				if (activity.getClass().getSimpleName().equals(name) || activity.getClass().getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}
}
