/*
 * Hosts the in-game screen, where a map fragment and an event fragment share one container and two
 * buttons switch which one is visible. Both fragments are added once under tags, so a recreated
 * activity finds them again instead of adding copies. Each client-state event may carry a font
 * name and a message list. A new font is applied to the buttons, and messages not seen before are
 * kept in the messages list, with the map fragment told when any arrive. The fragments and the
 * current instance sit in public static fields that onCreate overwrites each time it runs.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.util.ArrayList;

public class GameMapActivity extends GameActivity implements FontManager.OnFontReadyListener {
	/**
	 * Static, so they can be reached without a reference to this activity; chatFragment must exist
	 * before setMapFragment adds it.
	 */
	public static QrFragmentActivity qrFragment;
	public static MapFragment mapFragment;
	public static EventFragment chatFragment;
	private Button buttonMap;
	private Button buttonChat;
	private Button buttonScanner;
	/**
	 * Set by each client-state event to the number of messages it carries, and reset to zero when
	 * the events tab is opened.
	 */
	private int newEventCount = 0;
	/** all game messages received so far */
	private ArrayList<GameMessage> messages = new ArrayList<GameMessage>();
	private Fragment activeFragment;
	public static GameMapActivity ActivityInstance;
	private FontManager fontManager;
	private String font;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityInstance = this;

		setContentView(R.layout.activity_main);

		chatFragment = new EventFragment();

		buttonMap = (Button) findViewById(R.id.button_map);

		buttonMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFragment(mapFragment);
			}
		});

		buttonChat = (Button) findViewById(R.id.button_chat);

		buttonChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changeFragment(chatFragment);
				newEventCount = 0;
				// Opening the events tab clears the count and restores the plain label.
				buttonChat.setText("Events");
			}
		});

		// setup player
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to its idle state after each clip, so it can be
				// prepared and played again.
				player.reset();
			}
		});

		// On a fresh start the map fragment is created and both fragments are added; on
		// recreation, adding them again would put duplicates in the container.
		if (savedInstanceState == null) {
			mapFragment = new MapFragment();
			setMapFragment(mapFragment);
		} else {
			// Recreated: the fragment manager has brought both fragments back, so they are found
			// rather than added again, and the map is shown.
			FragmentManager fm = getSupportFragmentManager();
			mapFragment = (MapFragment) fm.findFragmentByTag("mapFragment");
			chatFragment = (EventFragment) fm.findFragmentByTag("chatFragment");
			activeFragment = mapFragment;
			// The tags looked up here must match those used in setMapFragment, or
			// findFragmentByTag returns null.
			fm.beginTransaction().show(mapFragment).hide(chatFragment).commit();
		}
		this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		
		fontManager = FontManager.getInstance(this);		
		fontManager.registerListener(this);
	}
	
	@Override
	protected void onDestroy() {
		fontManager.unregisterListener(this);
		player.release();
		super.onDestroy();
	};

	public boolean onKeyDown(int keycode, KeyEvent e) {
		
		// In public mode the menu key opens the map fragment's settings; every other key and mode
		// falls through to the default handling.
		if ((InfoHelper.getGameMode(this).equals("public"))) {
			
			switch (keycode) {
			case KeyEvent.KEYCODE_MENU:
				mapFragment.showSettings();
				return true;
			}
		}
		
		return super.onKeyDown(keycode, e);
	}

	/**
	 * Adds both fragments in one transaction with the event fragment hidden, so the map starts as
	 * the visible and active fragment.
	 */
	public void setMapFragment(MapFragment fragment) {
		mapFragment = fragment;
		activeFragment = mapFragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.disallowAddToBackStack();

		ft.add(R.id.main_fragment, mapFragment, "mapFragment");

		ft.add(R.id.main_fragment, chatFragment, "chatFragment");

		ft.hide(chatFragment);

		ft.commit();

	}

	public void changeFragment(Fragment Fragment) {

		// Choosing the fragment that is already visible does nothing; otherwise the current one is
		// hidden and the target shown in one transaction, so both stay attached and keep their
		// state.
		if (Fragment != activeFragment) {

			LinearLayout layout = (LinearLayout) findViewById(R.id.mainButtons);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(activeFragment);
			ft.show(Fragment);
			Log.v("FRAGMENT", Fragment.getClass().toString());
			ft.commit();
			activeFragment = Fragment;
		}

	}

	protected void onStart() {
		super.onStart();

		// Reconnects only in public_extra mode, when a client exists and the player has not signed out.
		if (InfoHelper.getGameMode(this).contentEquals("public_extra") && getApiClient() != null && !getExplicitSignOut()) {
			mSigningIn = true;
			connectApiClient();
		}

	}

	/**
	 * Public mode inflates no menu, in line with onKeyDown sending the menu key to the map
	 * settings instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (InfoHelper.getGameMode(this).contentEquals("public_extra"))
			getMenuInflater().inflate(R.menu.main_public_extra, menu);
		else if (!InfoHelper.getGameMode(this).contentEquals("public"))
			getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here, and every item is reported as consumed by
		// returning true.
		super.onOptionsItemSelected(item);

		int id = item.getItemId();

		Class<?> activityClass = null;
		if (id == R.id.action_settings) {
			activityClass = GamePreferenceActivity.class;
		}

		if (activityClass != null) {
			Intent intent = new Intent(this, activityClass);
			startActivity(intent);
		}

		return true;
	}

	@Override
	protected void onGameServiceConnected(GameService gameService) {
		Log.v("GameService", "Connected");
	}

	@Override
	protected void onGameServiceDisconnected(GameService gameService) {
		Log.v("GameService", "Disconnected");
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle("Really Exit?")
				.setMessage("Are you sure you want to exit?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// A failure to stop the service is ignored, so System.exit still
								// runs and ends the whole process.
								try {
									gameService.stopSelf();
								} catch (Exception e) {
								}
								System.exit(0);
							}
						}).create().show();
	}

	@Override
	public void onClientStateEvent(GbClientState clientState) {
		try {

			// check for new font
			String tmpFont = clientState.getFontName();
			// A font is loaded only when the name differs from the last one seen, so repeated
			// events with the same font do no work; a null name keeps the current font.
			if (tmpFont != null && !tmpFont.equals(font)) {
				font = tmpFont;
				Typeface t = fontManager.loadFont(font);
				// When loadFont yields a typeface at once, it is applied to the buttons through
				// onFontReady.
				if (t != null) {
					onFontReady(null, t);
				}
			}

			ArrayList<GameMessage> messages = clientState.getMessages();
			// Comparing the size before and after the merge tells whether anything was new; for
			// example, with 3 stored and a state carrying 4 of which one is unseen, the size
			// becomes 4 and the map fragment is notified.
			int oldEvtCt = this.messages.size();
			int eventCount = 0;
			if (messages != null) {
				for (GameMessage m : messages) {
					// Messages with null text are skipped, and duplicates are found with contains,
					// which relies on GameMessage equality.
					if (m.getText() != null && !this.messages.contains(m))
						this.messages.add(m);
					// The count includes every message in the state, even ones skipped or already
					// stored.
					eventCount++;
				}
			}
			if (this.messages.size() > oldEvtCt)
				mapFragment.newMessageAvailable();

			newEventCount = eventCount;
		} catch (Exception e) {
			// Any failure while handling a state event, a null state included, is logged rather
			// than thrown.
			Log.e("GameMapActivity", "Client state not handled", e);
		}
	}

	@Override
	public void onFontReady(String name, Typeface font) {
		// The name argument is unused here, and onClientStateEvent passes null for it.
		buttonMap.setTypeface(font);
		buttonChat.setTypeface(font);
	}
}
