/*
 * Shows the players waiting in a game lobby and leaves for another screen once the game state
 * moves away from zero. onCreate binds an ArrayAdapter to the players list and onStart connects
 * the API client. Both the service-connected callback and each client-state event feed the same
 * updateList, which either refreshes the list in place or starts the next activity and finishes
 * this one.
 */
package com.jalvenex.gamelibrary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.PlayerInfo;

import java.util.ArrayList;

public class GameLobbyActivity extends GameActivity {

	private ListView playersListView;
	private ArrayAdapter<PlayerInfo> playersArrayAdapter;
	private ArrayList<PlayerInfo> players;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game_lobby);

		// The adapter is bound to this list object, so updateList must clear and refill it rather
		// than assign a new list, or the view would keep showing the old players.
		players = new ArrayList<PlayerInfo>();
		playersListView = (ListView) findViewById(R.id.listViewPlayers);

		playersArrayAdapter = new ArrayAdapter<PlayerInfo>(this, android.R.layout.simple_list_item_1, players);
		playersListView.setAdapter(playersArrayAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		connectApiClient();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_lobby, menu);
		return true;
	}

	@Override
	protected void onGameServiceConnected(GameService gameService) {
		updateList(gameService.getClientState());
	}

	@Override
	protected void onGameServiceDisconnected(GameService gameService) {
	}

	/**
	 * A null state is ignored, so the list keeps its last contents.
	 */
	private void updateList(GbClientState clientState) {
		if (clientState != null) {
			Log.v("GAMESTATE", Integer.toString(clientState.getGameState()));
			// A game state of 0 means the lobby is still open and any other value means it has
			// been left.
			if (clientState.getGameState() == 0) {
				players.clear();
				players.addAll(clientState.getPlayerInfos());
				playersArrayAdapter.notifyDataSetChanged();
			} else {
				// game state has left the lobby, move on to the next activity
				Intent intent;
				// Positive states open the map screen and negative ones the public game start
				// screen; for example state 2 opens GameMapActivity and -1 opens
				// PublicGameStartActivity.
				if ((clientState.getGameState() > 0)) {
					intent = new Intent(this, GameMapActivity.class);
				} else {
					intent = new Intent(this, PublicGameStartActivity.class);
				}
				startActivity(intent);
				// Finishing removes the lobby from the back stack, so pressing back on the next
				// screen does not return here.
				finish();
			}
		}
	}

	@Override
	public void onClientStateEvent(GbClientState clientState) {
		updateList(clientState);
	}

}
