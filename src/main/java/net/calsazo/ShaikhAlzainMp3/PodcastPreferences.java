/*
 * Shows the app's preferences screen, hosting PodcastPreferencesFragment under a toolbar action
 * bar with an Up button, and offers a static reader for the default play mode that the fragment
 * edits.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
    protected Toolbar toolbar;
	
	public static StreamingMode getDefaultPlayMode(Context context) {
		StreamingMode mode = StreamingMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// Falls back to STREAM when nothing is stored; a stored string must be a StreamingMode
			// constant name or valueOf throws IllegalArgumentException, so the list preference's
			// values have to match the enum names.
			mode = StreamingMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", StreamingMode.STREAM.name()));
		}
		return mode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.podcast_preferences_layout);
	
	    // Display the preferences
	    getSupportFragmentManager().beginTransaction()
	            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
	            .commit();
	    
	    // The toolbar is optional; without it the action bar comes from the theme and may be null,
	    // hence the check below.
	    toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
		    setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up finishes the activity; with no break, control still falls through to super, whose
	    // result is returned.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// AdLoader is notified after super.onStop each time the activity stops.
		AdLoader.onActivityStop(this);
	}
}
