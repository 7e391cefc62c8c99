package net.calsazo.ShaikhAlzainMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary equal to its chosen entry while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
		private ListPreference playModePreference;
		
		// Installs the inflated preference screen and schedules binding it
		@Override
		public final void a() {
		    if (a == null) {
	            throw new RuntimeException("This should be called after super.onCreate.");
	        }
	        final PreferenceScreen preferenceScreen = a.a(d_3, b());
	        boolean result = true;
	        if (preferenceScreen != this.a.c) {
	            if (this.a.c != null) {
	                this.a.c.l();
	            }
	            this.a.c = preferenceScreen;
	        } else {
	            result = false;
	        }
	        if (result && preferenceScreen != null) {
	            b = true;
	            if (c && !e.hasMessages(1)) {
	                e.obtainMessage(1).sendToTarget();
	            }
	        }
	        // onResume dereferences this field. The key must match the one getDefaultPlayMode
	        // reads.
	        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
		    playModePreference.a((CharSequence) playModePreference.f().toString());
		    // Registered here and unregistered in onPause, so summaries update only while the
		    // fragment is resumed.
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (prefs != null) {
				prefs.registerOnSharedPreferenceChangeListener(this);
		    }
		}
	
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		    Preference pref = a(key);
			// Only list preferences are updated. Other keys, and keys not on this screen, are
			// ignored.
			if (pref instanceof ListPreference) {
		    	ListPreference listPref = (ListPreference) pref;
				pref.a(listPref.f());
		    }
		}
		
}
