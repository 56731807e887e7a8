/*
 * A preference screen inflated from R.xml.podcast_preferences that keeps list preference summaries
 * showing the chosen entry. onResume sets the play mode summary and registers a listener on the
 * default SharedPreferences. Until onPause unregisters it, that listener updates the summary of
 * whichever ListPreference changed.
 */
package com.mivorio.dev603083.app646781;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/**
	 * Inflates the preference screen and looks up the play mode preference.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// The key must match the one PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so no callbacks arrive while the fragment is
		// paused.
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (defaultSharedPreferences != null)
			defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on resume because changes made while paused were not heard.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (defaultSharedPreferences != null)
			defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen give null, which fails the instanceof check, so they are
		// ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

}
