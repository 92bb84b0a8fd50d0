package com.jalvenex.gamelibrary.connection.controller;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;
import com.jalvenex.gamelibrary.connection.model.resources.Resource;
import com.jalvenex.gamelibrary.connection.model.resources.ViewResource;

import java.util.ArrayList;

/** Connection manager, different implementations are available such as an http connection and a socket connection. */
public abstract class GameConnectionManager {
	
	/** The listeners. */
	private ArrayList<ClientConnectionListener> listeners = new ArrayList<ClientConnectionListener>();

	/** The handler. */
	private Handler handler;
	
	/** The game service. */
	private GameService gameService;
	
	/** The gson. */
	private Gson gson;
	
	/**
	 * Instantiates a new game connection manager.
	 *
	 * @param handler the handler
	 * @param gameService the game service
	 */
	public GameConnectionManager(Handler handler, GameService gameService) {
		this.handler = handler;
		this.gameService = gameService;
		// The model package prefix is passed to the parser, so the message types it resolves are
		// looked up under this package.
		gson = buildGson("com.jalvenex.gamelibrary.connection.model.");
	}
	
	/**
	 * Get game services.
	 *
	 * @return gameService the game service
	 */
	public GameService getGameService() {
		return gameService;
	}

	/**
	 * Destroys the connection.
	 */
	public abstract void destroy();

	/**
	 * Returns the corresponding gson object.
	 *
	 * @return gson the gson object
	 */
	public Gson getGson() {
		// The same instance is used to encode outgoing messages and decode incoming ones, so both
		// sides share the custom adapters.
		return gson;
	}

	/**
	 * Returns the current handler.
	 *
	 * @return handler the handler which allows for processing on the UI-Thread
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns if the device is connected to the controller.
	 *
	 * @return if the device is connected to the controller
	 */
	public abstract boolean isConnected();

	/**
	 * Returns the message encoded as a json string.
	 *
	 * @param message the message to encode
	 * @return the encoded message
	 */
	public String getMessage(GsonMessage message) {
		return getGson().toJson(message);
	}

	/**
	 * Registers a client connection listener.
	 *
	 * @param listener the listener
	 */
	public void registerListener(ClientConnectionListener listener) {
		// Nothing prevents adding the same listener twice; a duplicate is notified twice per
		// event.
		listeners.add(listener);
	}

	/**
	 * Unregisters a client connection listener.
	 *
	 * @param listener the listener to unregister
	 */
	public void unregisterListener(ClientConnectionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the list of registered listeners.
	 *
	 * @return the registered client connection listeners
	 */
	public ArrayList<ClientConnectionListener> getListeners() {
		// This returns the live list, not a copy, so callers that change it affect every later
		// notification.
		return listeners;
	}

	/**
	 * Sends the given command to the server.
	 *
	 * @param command the command to send
	 */
	public abstract void sendCommand(PhoneUpdateMessage command);

	/**
	 * An empty message was received.
	 *
	 * @param command the related command
	 */
	public void onEmptyMessage(final PhoneUpdateMessage command) {
		// Listeners are notified on the handler's thread, not the calling network thread, so they
		// may touch UI state.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The list is iterated when the runnable runs, so a listener registered or removed
				// between post and run changes who is notified.
				for (ClientConnectionListener listener : getListeners()) {
					listener.onEmptyMessage(command);
				}
			}
		});
	}

	/**
	 * A message was received.
	 *
	 * @param message the received message
	 */
	public void onMessage(final GsonMessage message) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (ClientConnectionListener listener : getListeners()) {
					listener.onClientMessage(message);
				}
			}
		});
	}

	/**
	 * An error occurred (message was not received).
	 *
	 * @param command the related command
	 */
	public void onError(final PhoneUpdateMessage command) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (ClientConnectionListener listener : getListeners()) {
					listener.onClientSendError(command);
				}
			}
		});
	}

	/**
	 * Builds gson with the message parser.
	 *
	 * @param modelPackage the model package to use.
	 * @return the gson object ready to use with the default model package
	 */
	public Gson buildGson(String modelPackage) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The two adapter lines below use a fixed resources package, whatever modelPackage is
		// given, so resource types always resolve there.
		gsonBuilder.registerTypeAdapter(GsonMessage.class, new MessageParser(modelPackage));
		gsonBuilder.registerTypeAdapter(Resource.class, new MessageParser("com.jalvenex.gamelibrary.connection.model.resources."));
		gsonBuilder.registerTypeAdapter(ViewResource.class, new MessageParser("com.jalvenex.gamelibrary.connection.model.resources."));
		
		return gsonBuilder.create();
	}

	/**
	 * Interface for all client connection listeners.
	 */
	public static interface ClientConnectionListener {
		/**
		 * Indicates that the client was connected.
		 */
		public void onClientConnected();

		/**
		 * Indicates that the client was disconnected.
		 */
		public void onClientDisconnected();

		/**
		 * Indicates that a message was received.
		 *
		 * @param message the message that was received.
		 */
		public void onClientMessage(GsonMessage message);

		/**
		 * Indictes that an error occured during message send.
		 *
		 * @param command the command related to the error.
		 */
		public void onClientSendError(PhoneUpdateMessage command);

		/**
		 * Indicates that an error occurred during message recieve.
		 */
		public void onClientReceiveError();

		/**
		 * Indictes that an empty message was received.
		 *
		 * @param command the command related to the empty message.
		 */
		public void onEmptyMessage(PhoneUpdateMessage command);
	}
}
