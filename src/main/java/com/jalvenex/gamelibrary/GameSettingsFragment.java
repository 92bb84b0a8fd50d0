/*
 * Fragment form of the public settings screen for API 11 and later, placed by
 * GameSettingsActivity. It loads the same preference resource and wires the help and developer
 * entries to HelpActivity and GamePreferenceActivity, with the intents built from the hosting
 * activity.
 */
package com.jalvenex.gamelibrary;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * TargetApi only silences the lint check; GameSettingsActivity keeps this class off devices below
 * Honeycomb.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GameSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_game_public);
        Preference helpButton = (Preference) findPreference("helpButton");
        helpButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				// A fragment is not a Context, so the intent is built from getActivity(), which is
				// set while the fragment is attached.
				Intent intent = new Intent(GameSettingsFragment.this.getActivity(), HelpActivity.class);
                startActivity(intent);
                return true;
			}
        	
		});
        
        // A missing developer entry makes findPreference return null, and the caught exception
        // leaves only the help entry wired.
        try {
            Preference developerButton = (Preference) findPreference("developerButton");
            developerButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					Intent intent = new Intent(GameSettingsFragment.this.getActivity(), GamePreferenceActivity.class);
                    startActivity(intent);
                    return true;
				}
            	
			});
        } catch (Exception e) {
			
		}
    }
}
