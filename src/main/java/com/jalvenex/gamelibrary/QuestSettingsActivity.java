/*
 * Settings screen for quests that stays open only behind a password dialog, since a wrong password
 * or a cancel closes it. It binds the game service, fills the map list from settings.json in the
 * main directory, offers a game reset, and runs a KmlDownloader to sync maps while a blocking
 * progress dialog shows its messages. When the download ends, with or without an error, the map
 * list is rebuilt and the game reset. Because ALWAYS_SIMPLE_PREFS is true, the single-list layout
 * is always used and header panes are never loaded.
 */
package com.jalvenex.gamelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvenex.gamelibrary.connection.model.resources.QuestMapResource;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class QuestSettingsActivity extends PreferenceActivity implements PasswordDialog.OnPasswordDialogListener, ServiceConnection, KmlDownloader.KmlDownloaderListener
{
	/**
	 * Being true makes isSimplePreferences always true, so the header and multi-pane paths never
	 * take effect.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	/**
	 * Null until the binding completes; the reset actions check it before use.
	 */
	private QuestGameService gameService;
	private PasswordDialog passwordDialog;
	/**
	 * Set when a sync starts; onDestroy cancels the downloader, and onError or onFinished dismiss
	 * and drop the dialog.
	 */
	private KmlDownloader kmlDownloader;
	private ProgressDialog progressDialog;
 
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);

		Class<? extends GameService> serviceClass = InfoHelper.getServiceClass(this);
		if(serviceClass != null)
		{
			bindService(new Intent(this, serviceClass), this, Context.BIND_AUTO_CREATE);
		}

		setupSimplePreferencesScreen();
		
		// onPassword finishes the activity on a wrong entry and onCancel finishes it on a cancel,
		// so the settings cannot be used without the password.
		passwordDialog = new PasswordDialog("ghm", this, this);
		passwordDialog.show();
	}

	@Override
	public void onDestroy() 
	{
		// Only what onPostCreate bound is unbound.
		if(InfoHelper.getServiceClass(this) != null)
		{
			unbindService(this);
		}
		
		// Stops a sync that is still running when the activity goes away.
		if(kmlDownloader != null)
		{
			kmlDownloader.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
			
		if(gameService != null)
		{
			onGameServiceConnected(gameService);
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(gameService != null)
		{
			onGameServiceDisconnected(gameService);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		// The hook is also called here because onStart can run before the binding completes.
		gameService = ((QuestGameService.ServiceBinder)service).getService();	

		onGameServiceConnected(gameService);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		gameService = null;
	}

	public QuestGameService getGameService()
	{
		return gameService;
	}
	
	/**
	 * Hooks called on connection and on every start and stop while bound; they are empty here.
	 */
	public void onGameServiceConnected(QuestGameService gameService) {}
	public void onGameServiceDisconnected(QuestGameService gameService) {}
	
	private void setupSimplePreferencesScreen() 
	{
		if(!isSimplePreferences(this)) 
		{
			return;
		}

		// Loads the general preference XML, then wires the map list, reset and sync entries, which
		// are found in it by key.
		addPreferencesFromResource(R.xml.pref_general);
		initMapPreference();
		initResetPreference();
		initMapSyncPreference();
	}
	
	private void initMapPreference()
	{
		// Any failure, such as an unreadable file or JSON that does not parse, is swallowed
		// without a message.
		try
		{
			ListPreference mapPreference = (ListPreference) findPreference("map");
			
			File settingsFile = new File(InfoHelper.getMainDirectory(this), "/settings.json");
			if(settingsFile.exists())
			{
				StringBuilder text = new StringBuilder();
				
				BufferedReader br = new BufferedReader(new FileReader(settingsFile));
			    String line;
			    // The lines are joined without separators, which JSON parsing does not need.
			    while ((line = br.readLine()) != null) 
			    {
			        text.append(line);
			    }
			    
			    br.close();
			    
			    String jsonText = text.toString();
			    // The TypeToken carries the generic list type, which Gson cannot get from
			    // ArrayList.class alone.
			    ArrayList<QuestMapResource> mapResources = new Gson().fromJson(jsonText, new TypeToken<ArrayList<QuestMapResource>>(){}.getType());

			    int count = mapResources.size();
			    
				CharSequence[] nameList = new CharSequence[count];
				CharSequence[] valueList = new CharSequence[count];
				
				// Names become the visible entries and filenames the stored values: two resources
				// give two entries, and picking the first stores its filename under the key "map".
				for(int i=0;i<count;i++)
				{
					QuestMapResource mapResource = mapResources.get(i);
					nameList[i] = mapResource.getName();
					valueList[i] = mapResource.getFilename();
				}
				
				mapPreference.setEntries(nameList);
				mapPreference.setEntryValues(valueList);
				
				// Bind the summary of the preference to its value. When the value
				// changes, the summary is updated to reflect the new value.
				bindPreferenceSummaryToValue(mapPreference);
				
				mapPreference.setEnabled(true);
			}
			else
			{
				// Without the file there is nothing to choose, so the list is disabled.
				mapPreference.setEnabled(false);
			}
		}
		catch(Exception e)
		{
			//ignore
		}
	}
	
	private void initResetPreference()
	{
		Preference resetPreference = (Preference) findPreference("reset");
		resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {
            	// Without a bound service the click does nothing; returning true marks it as
            	// handled either way.
            	if(gameService != null)
            	{
            		gameService.resetGame();	
            	}
           
                return true;
            }
        });
	}
	
	private void initMapSyncPreference()
	{
		Preference syncPreference = (Preference) findPreference("syncmaps");
		syncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {
            	// The dialog cannot be cancelled, so the user waits until onError or onFinished
            	// dismisses it.
            	progressDialog = new ProgressDialog(QuestSettingsActivity.this);		
            	progressDialog.setIndeterminate(true);
            	progressDialog.setCancelable(false);
            	progressDialog.show();
            	
            	// Both arguments are this activity, which receives the progress, error and finish
            	// callbacks.
            	kmlDownloader = new KmlDownloader(QuestSettingsActivity.this, QuestSettingsActivity.this);
            	kmlDownloader.execute();
            	
                return true;
            }
        });
	}

	@Override
	public boolean onIsMultiPane() 
	{
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) 
	{
		// Masks the screen size bits of the configuration and compares them with the XLARGE size.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static boolean isSimplePreferences(Context context) 
	{
		// Short-circuits on ALWAYS_SIMPLE_PREFS, so the other conditions are not reached while it
		// is true.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) 
	{
		if(!isSimplePreferences(this)) 
		{
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * Shared by all bound preferences: a list shows the label of the chosen value, or no summary
	 * when that value is not among its entries, and any other preference shows the value itself.
	 * Returning true lets the change be saved.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() 
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) 
		{
			String stringValue = value.toString();

			if(preference instanceof ListPreference) 
			{
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			}
			else 
			{
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	private static void bindPreferenceSummaryToValue(Preference preference) 
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		

		// Called once with the stored value, or an empty string when nothing is stored, so the
		// summary is right before any change.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	@Override
	public void onPassword(boolean correct) 
	{
		if(!correct)
		{
			finish();
		}
	}

	@Override
	public void onCancel() 
	{
		finish();
	}

	@Override
	public void onProgressUpdate(String message) 
	{
		// Shows each progress message from the downloader in the dialog.
		progressDialog.setMessage(message);
	}

	@Override
	public void onError(String error) 
	{
		progressDialog.dismiss();
		progressDialog = null;
		
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		
		// After the toast, the list is rebuilt and the game reset, the same as on success.
		refreshMaps();
	}

	@Override
	public void onFinished() 
	{
		progressDialog.dismiss();
		progressDialog = null;
		
		refreshMaps();
	}
	
	private void refreshMaps()
	{
		// Rereads settings.json so the list shows the maps now present, then resets the game if
		// the service is bound.
		initMapPreference();

		if(gameService != null)
		{
			gameService.resetGame();
		}
	}
	
	/**
	 * Loads the same general XML as a fragment and binds only the map summary, without the list
	 * entries or the reset and sync wiring.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment 
	{
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			bindPreferenceSummaryToValue(findPreference("map"));
		}
	}
}
