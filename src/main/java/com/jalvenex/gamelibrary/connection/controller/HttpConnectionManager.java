package com.jalvenex.gamelibrary.connection.controller;

import android.os.Handler;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;
import com.jalvenex.gamelibrary.helper.InfoHelper;

/** Connection manager that connected to the gamecontroller with the help of http. */
public class HttpConnectionManager extends GameConnectionManager {

	/** Default delay in ms. */
	public static final int DEFAULT_DELAY = 2000;

	
	/** Thread to send messages and receive the responses. */
	private HttpThread thread;
	
	/** If the device is connected. */
	private boolean connected = false;

	/** The current delay. */
	private int delay;
	
	/**
	 * Instantiates a new http connection manager.
	 *
	 * @param handler the handler
	 * @param gameService the game service
	 */
	public HttpConnectionManager(Handler handler, GameService gameService) {
		super(handler, gameService);
		// The thread starts at construction, so onConnected may fire before the caller has
		// registered any listener.
		thread = new HttpThread(InfoHelper.getUrl(gameService), this);
		thread.start();
	}
	
	@Override
	public void destroy() {
		// Any queued commands that were not yet sent are dropped.
		thread.destroy();
	}

	/**
	 * Gets the delay.
	 *
	 * @return the delay
	 */
	public int getDelay() {
		return delay;
	}

	/**
	 * Sets the delay.
	 *
	 * @param delay the new delay
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Callback when the http thread is initialized.
	 */
	public void onConnected() {
		// The flag is set on the http thread and read elsewhere without synchronization.
		connected = true;
		
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (ClientConnectionListener listener : getListeners()) {
					// Listeners registered after this runnable has run never receive
					// onClientConnected.
					listener.onClientConnected();
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.jalvenex.gamelibrary.connection.controller.GameConnectionManager#sendCommand(com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage)
	 */
	@Override
	public void sendCommand(PhoneUpdateMessage message) {
		thread.sendCommand(message);
	}

	/* (non-Javadoc)
	 * @see com.jalvenex.gamelibrary.connection.controller.GameConnectionManager#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}
}
