package com.jalvenex.gamelibrary.controller;

import com.jalvenex.gamelibrary.connection.model.GbClientState;

/**
 * A local producer of game states; only its listener is used so far.
 */
public class GameClientStateManager {

	public interface GameClientStateManagerListener {
		/**
		 * Called with each game state that the local producer creates.
		 */
		public void onGameClientStateLocalUpdate(GbClientState clientState);
	}
}
