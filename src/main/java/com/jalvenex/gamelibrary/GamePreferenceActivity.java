/*
 * Shows the game's developer preferences behind a password dialog and binds to the first service
 * declared in the app's own package, treating it as a GameService. onCreate binds that service,
 * loads the preference screen and opens the dialog. onPassword then either finishes the activity
 * or deletes the files in the images folder of the main directory. The bound service is kept in
 * gameService and handed to the overridable connected and disconnected hooks on binding and on
 * each start and stop.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.File;

public class GamePreferenceActivity extends PreferenceActivity implements ServiceConnection,
		Preference.OnPreferenceChangeListener, PasswordDialog.OnPasswordDialogListener {

	private GameService gameService;
	private ListPreference locationModePreference;
	private PasswordDialog passwordDialog;
	private boolean bound;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//try to find GameService
		try {
			// Only the first declared service is bound. If none is declared or its class cannot be
			// loaded, the exception is caught and only logged, and bound stays false.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SERVICES);
			ServiceInfo[] si = pi.services;
			if (si.length>0) {
				 ServiceInfo s = si[0];
				 bindService(new Intent(this, Class.forName(s.name)), this, BIND_AUTO_CREATE);
				 bound = true;
			}
		} catch (Exception e) {
			Log.e("Gamelibrary", "GameService not found!");
		}
		
		addPreferencesFromResource(R.xml.preferences_game);

		// The dialog is shown right away, and the screen stays usable only after onPassword
		// reports a valid entry.
		passwordDialog = new PasswordDialog("ghm", this, this);
		passwordDialog.show();

	}

	@Override
	protected void onDestroy() {
		// Unbinds on destroy what onCreate bound; with no service declared nothing was bound.
		if (bound) {
			unbindService(this);
		}
		super.onDestroy();
	}

	/**
	 * Once the service is already bound, the connected hook runs again each time the activity
	 * returns to the foreground; the first call comes from onServiceConnected when binding
	 * completes.
	 */
	protected void onStart() {
		super.onStart();
		if (gameService!=null)
			onGameServiceConnected(gameService);
	}

	protected void onStop() {
		super.onStop();
		if (gameService!=null)
			onGameServiceDisconnected(gameService);
	}

	protected void onGameServiceConnected(GameService gameService) {
	}

	protected void onGameServiceDisconnected(GameService gameService) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast expects the binder to be GameService's own ServiceBinder; onServiceDisconnected
		// clears the field, so onStart and onStop skip the hooks afterwards.
		gameService = ((GameService.ServiceBinder) binder).getService();
		onGameServiceConnected(gameService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		gameService = null;
	}

	public GameService getGameService() {
		return gameService;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
	
	@Override
	public void onPassword(boolean valid) {
		if (!valid) {
			// A wrong password closes the preferences, as cancelling does.
			finish();
		}
		else {
			try {
				File dir = new File(InfoHelper.getMainDirectory(this), "/images/");
				if (dir.isDirectory()) {
					// Only direct children are deleted; delete returns false for non-empty
					// subfolders, and any exception is swallowed so the activity stays open.
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++) {
						new File(dir, children[i]).delete();
					}
				}
			} catch (Exception e) {

			}
		}
	}
	
	@Override
	public void onCancel() {
		finish();
	}
	
}
