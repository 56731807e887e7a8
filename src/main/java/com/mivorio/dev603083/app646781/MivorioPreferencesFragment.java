/*
 * Preference fragment whose final onCreatePreferences is empty, so it builds no preference
 * hierarchy.
 */
package com.mivorio.dev603083.app646781;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
