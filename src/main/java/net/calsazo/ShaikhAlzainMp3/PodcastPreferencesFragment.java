/*
 * Edits preferences inflated from XML and keeps each list preference's summary showing its chosen
 * entry, updating it live while the screen is resumed.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
		private ListPreference playModePreference;
		
		// Installs the preference screen inflated from its XML
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		    addPreferencesFromResource(R.xml.podcast_preferences);
	        // Same key that PodcastPreferences.getDefaultPlayMode reads.
	        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
		}
	
		@Override
		public void onPause() {
		    super.onPause();
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (prefs != null) {
				prefs.unregisterOnSharedPreferenceChangeListener(this);
		    }
		}
	
		@Override
		public void onResume() {
		    super.onResume();
		    // getEntry is null when the stored value matches no entry, so the preference needs a
		    // value from its list, such as a default, before this runs.
		    playModePreference.setSummary(playModePreference.getEntry().toString());
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (prefs != null) {
				// Registered here and removed in onPause, so summaries update only while the
				// fragment is resumed.
				prefs.registerOnSharedPreferenceChangeListener(this);
		    }
		}
	
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		    // findPreference returns null for keys not on this screen, and instanceof is false for
		    // null, so such changes are ignored.
		    Preference pref = findPreference(key);
			if (pref instanceof ListPreference) {
		    	ListPreference listPref = (ListPreference) pref;
				pref.setSummary(listPref.getEntry());
		    }
		}
		
}
