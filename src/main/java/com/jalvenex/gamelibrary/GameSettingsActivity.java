/*
 * Opens the public settings screen, with a help entry that starts HelpActivity and a developer
 * entry that starts GamePreferenceActivity. Before API level 11 the preferences are loaded
 * straight into the activity; from 11 on, GameSettingsFragment supplies the same screen over the
 * content view.
 */
package com.jalvenex.gamelibrary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class GameSettingsActivity extends PreferenceActivity {
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragment exists only from API 11, so older devices use the deprecated activity
        // methods here.
        if (Build.VERSION.SDK_INT < 11) {
            addPreferencesFromResource(R.xml.preferences_game_public);
            // The help entry is expected in the resource; unlike the developer entry it is not
            // guarded.
            Preference helpButton = (Preference) findPreference("helpButton");
            helpButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					Intent intent = new Intent(GameSettingsActivity.this, HelpActivity.class);
                    startActivity(intent);
                    return true;
				}
            	
			});
            
            // When the developer entry is absent from the resource, findPreference gives null and
            // the caught exception leaves the screen without it.
            try {
	            Preference developerButton = (Preference) findPreference("developerButton");
	            developerButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Intent intent = new Intent(GameSettingsActivity.this, GamePreferenceActivity.class);
	                    startActivity(intent);
	                    return true;
					}
	            	
				});
            } catch (Exception e) {
				
			}
        }
        else
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new GameSettingsFragment()).commit();
        }

    }
}
