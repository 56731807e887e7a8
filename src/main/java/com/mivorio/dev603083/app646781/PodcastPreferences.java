/*
 * An activity that hosts PodcastPreferencesFragment in a layout container under a toolbar action
 * bar whose up button closes the screen. Its static getDefaultPlayMode reads the
 * "DEFAULT_PLAY_MODE" value from the default SharedPreferences, the key the fragment's list
 * preference edits, and falls back to STREAM when no preferences object is available.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static PlaybackMode getDefaultPlayMode(Context context) {
		PlaybackMode playbackMode = PlaybackMode.STREAM;

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (defaultSharedPreferences != null) {
			// The stored string must be the name of a PlaybackMode constant, because valueOf
			// converts it.
			playbackMode = PlaybackMode.valueOf(defaultSharedPreferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
		}
		return playbackMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.setContentView(R.layout.podcast_preferences_layout);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// replace clears whatever fragment is already in the container, so recreating the activity
		// does not stack a second copy.
		fragmentTransaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only when the layout has one; otherwise
		// getSupportActionBar may still return a theme bar or null.
		if (toolbar != null) this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen rather than navigating to a parent, and the item still reaches
		// super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Called with this activity on every stop.
		AdManager.onActivityStop(this);
	}

}
