package com.mivorio.dev603083.app646781;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries in step with their values while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/**
	 * Inflates the preference screen and looks up the play mode preference.
	 */
	@Override
	public final void a() {
		if (a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
		PreferenceManager preferenceManager = this.a_4;
		PreferenceScreen oldScreen = preferenceManager.b;
		boolean result = false;
		// The old screen is replaced only when a different one was inflated.
		if (preferenceScreen != oldScreen) {
			if (oldScreen != null) {
				oldScreen.l();
			}
			preferenceManager.b = preferenceScreen;
			result = true;
		}

		if (result && preferenceScreen != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The inflated screen must contain DEFAULT_PLAY_MODE, because onResume uses this field
		// without a null check.
		playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so changes made while paused reach no listener.
		super.onPause();

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (defaultSharedPreferences != null)
			defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the play mode preference, since changes while paused were not observed.
		playModePreference.a((CharSequence)playModePreference.f().toString());

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (defaultSharedPreferences != null)
			defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key that doesn't resolve to a ListPreference, including null, is ignored.
		Preference preference = a(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}

}
