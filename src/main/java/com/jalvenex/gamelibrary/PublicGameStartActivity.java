/*
 * Drives the public start screen from GameService callbacks. Once the service is bound, the
 * activity registers as its listener and asks it to register the device. onRegistered and
 * onClientStateEvent lead to route, which opens the next screen and finishes this one.
 * onUnregistered and onRegisterFailed reveal the start menu instead. A start press registers again
 * with the entered code and nickname. onStart checks Play services first, then starts GameActivity
 * and connects the API client. The sign-in buttons follow the API client's connection state.
 */
package com.jalvenex.gamelibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.util.GooglePlayServicesInstaller;

/**
 * Start screen of the public modes, the twin of GameStartActivity: it registers the device and goes
 * on to the game it is in (creation, lobby or map by game state); otherwise a code and nickname start
 * or join a game. It opens the player's codes, the shop and the help, and in "public_extra" signs the
 * player in and out.
 */
public class PublicGameStartActivity extends GameActivity implements GameService.OnGameRegisterListener,
		CodesFragment.CodesListener, GooglePlayServicesInstaller.GooglePlayServicesInstallerListener {

	/** Request code of the shop; GameActivity uses 1, 2 and 1001. */
	private static final int REQUEST_STORE = 3;

	private EditText codeEditText;
	private EditText nickNameEditText;
	private Button startGameButton;
	private Button signInButton;
	private Button signOutButton;
	private TextView startTextView;
	private View startMenuLayout;
	private CodesFragment codesFragment;
	private GooglePlayServicesInstaller playServicesInstaller;
	/**
	 * False only until the first check; on any later start, missing Play services end the activity
	 * instead of starting another install.
	 */
	private boolean checkedPlayServices = false;
	/**
	 * Set by the first successful route, so the several callbacks that reach route open only one
	 * screen.
	 */
	private boolean routed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_game_start);

		codeEditText = (EditText) findViewById(R.id.editTextCode);
		nickNameEditText = (EditText) findViewById(R.id.editTextNickName);
		startTextView = (TextView) findViewById(R.id.startTextView);
		startMenuLayout = findViewById(R.id.startMenuLayout);
		// Hidden until the service reports the device unregistered or its registration failed.
		startMenuLayout.setVisibility(View.GONE);
		startTextView.setText(R.string.publicgamestart_text_searchinggame);

		startGameButton = (Button) findViewById(R.id.startGameButton);
		startGameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nickName = nickNameEditText.getText().toString();
				// Only the nickname is required; the code text is passed as entered, even when
				// empty.
				if (nickName.isEmpty()) {
					Toast.makeText(PublicGameStartActivity.this, R.string.publicgamestart_text_enternickname, Toast.LENGTH_LONG).show();
				} else {
					// route sets this back to false for game states 0 and above.
					getGameService().isSelectingMap = true;
					getGameService().register(codeEditText.getText().toString(), nickName);
				}
			}
		});
		findViewById(R.id.codePickerButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				codesFragment = new CodesFragment();
				codesFragment.show(getSupportFragmentManager(), "codesFragment");
			}
		});
		findViewById(R.id.marketplaceButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStore();
			}
		});
		findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PublicGameStartActivity.this, HelpActivity.class));
			}
		});

		// Signing in and out is there only where the Google client is built ("public_extra").
		signInButton = (Button) findViewById(R.id.signInButton);
		signOutButton = (Button) findViewById(R.id.signOutButton);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the stored sign-out choice before connecting.
				storeExplicitSignOut(false);
				mSigningIn = true;
				connectApiClient();
			}
		});
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				storeExplicitSignOut(true);
				setUserProfile(null);
				getApiClient().disconnect();
				showSignIn(false);
				// Shows the menu text if the menu is already visible, otherwise the searching
				// text.
				startTextView.setText(startMenuLayout.getVisibility() == View.VISIBLE
						? R.string.publicgamestart_text_gamenotfoundmenu : R.string.publicgamestart_text_searchinggame);
			}
		});
		// The sign-out button stays hidden until onConnected; the sign-in button shows only when
		// an API client exists.
		showSignIn(false);
	}

	private void storeExplicitSignOut(boolean signedOut) {
		setExplicitSignOut(signedOut);
		// commit writes the preference synchronously, so the choice is kept across restarts under
		// STATE_EXPLICIT_SIGN_OUT.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(STATE_EXPLICIT_SIGN_OUT, signedOut);
		editor.commit();
	}

	private void showSignIn(boolean connected) {
		// With no API client both buttons stay hidden whatever connected says.
		boolean extra = getApiClient() != null;
		signInButton.setVisibility(extra && !connected ? View.VISIBLE : View.GONE);
		signOutButton.setVisibility(extra && connected ? View.VISIBLE : View.GONE);
	}

	private void openStore() {
		startActivityForResult(new Intent(this, BuyScreenActivity.class), REQUEST_STORE);
	}

	@Override
	protected void onStart() {
		// Runs before GameActivity's onStart and before the client connects.
		checkGooglePlayServices();
		super.onStart();
		connectApiClient();
	}

	@Override
	protected void onStop() {
		// Cancels a running install when the screen stops. Because checkedPlayServices is already
		// true, a later onStart that still finds no Play services calls onInstallFailed.
		if (playServicesInstaller != null) {
			playServicesInstaller.cancel(true);
			playServicesInstaller = null;
		}
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	private void checkGooglePlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (checkedPlayServices) {
				onInstallFailed();
			} else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				Toast.makeText(this, R.string.publicgamestart_text_playinstalled, Toast.LENGTH_LONG).show();
				playServicesInstaller = new GooglePlayServicesInstaller(this, this, 0);
				playServicesInstaller.execute();
			} else {
				Toast.makeText(this, R.string.publicgamestart_text_playnotsupported, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		// Set whether or not the check passed.
		checkedPlayServices = true;
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		startTextView.setText(R.string.publicgamestart_text_connected);
		showSignIn(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a shop result that carries boughtCode fills in the code; every result is still
		// passed to GameActivity.
		if (requestCode == REQUEST_STORE && data != null && data.hasExtra("boughtCode")) {
			codeEditText.setText(data.getStringExtra("boughtCode"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onGameServiceConnected(GameService gameService) {
		gameService.registerOnGameRegisterListener(this);
		// The outcome arrives through the listener callbacks below.
		gameService.register();
	}

	@Override
	protected void onGameServiceDisconnected(GameService gameService) {
		gameService.unregisterOnGameRegisterListener(this);
	}

	/**
	 * Goes on to the screen of the game state, once: -2 and -1 game creation, 0 the lobby, above 0
	 * the map. GameService reports registration only for a new game id, so states come here too.
	 */
	private void route(GbClientState clientState) {
		int state = clientState.getGameState();
		// States below -2 do not set routed, so a later state can still route; for example -3 is
		// ignored, -1 opens game creation, 0 the lobby and 3 the map.
		if (routed || state < -2) {
			return;
		}
		routed = true;
		Class<?> next = GameCreationActivity.class;
		if (state >= 0) {
			getGameService().isSelectingMap = false;
			next = state == 0 ? GameLobbyActivity.class : GameMapActivity.class;
		}
		startActivity(new Intent(this, next));
		// Finished so that back does not return to the start screen.
		finish();
	}

	@Override
	public void onRegistered(GbClientState clientState) {
		route(clientState);
	}

	@Override
	public void onClientStateEvent(GbClientState clientState) {
		// State events route only after the service is initialized.
		if (getGameService() != null && getGameService().isInitialized()) {
			route(clientState);
		}
	}

	@Override
	public void onUnregistered() {
		// Only the menu is shown; the text stays as it was.
		startMenuLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRegisterError() {
		startTextView.setText(R.string.publicgamestart_text_gamenotavailable);
	}

	@Override
	public void onRegisterFailed() {
		startTextView.setText(R.string.publicgamestart_text_gamenotfoundmenu);
		startMenuLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCodeClicked(String codeStr) {
		codeEditText.setText(codeStr);
		// codesFragment is set when the code picker opens, which is what shows the list that calls
		// back here.
		codesFragment.dismiss();
	}

	@Override
	public void onBuyCodeClicked() {
		codesFragment.dismiss();
		openStore();
	}

	@Override
	public void onInstallFailed() {
		Toast.makeText(this, R.string.publicgamestart_text_playinstalledfailed, Toast.LENGTH_LONG).show();
		finish();
	}
}
