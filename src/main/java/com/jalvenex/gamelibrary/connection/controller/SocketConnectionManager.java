package com.jalvenex.gamelibrary.connection.controller;

import android.net.Uri;
import android.os.Handler;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

public class SocketConnectionManager extends GameConnectionManager {

	private static final int STATE_IDLE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	
	private Socket socket;
	private SocketConnectThread connectThread;
	private SocketReceiveThread receiveThread;
	private SocketSendThread sendThread;
	private int state = STATE_IDLE;
	private LinkedList<PhoneUpdateMessage> waiting = new LinkedList<PhoneUpdateMessage>();
	private volatile boolean reconnect = true;
	
	public SocketConnectionManager(Handler handler, GameService gameService) {
		super(handler, gameService);
	}
	
	public synchronized void connect() {
		// Port 8000 is fixed; only the host comes from the game service's URL.
		connectThread = new SocketConnectThread(Uri.parse(InfoHelper.getUrl(getGameService())).getHost(), 8000, this);
		connectThread.start();
		state = STATE_CONNECTING;
	}
	
	/**
	 * Runs on the connect thread, not under this object's lock.
	 */
	public void onConnected(Socket socket) {
		connectThread = null;
		this.socket = socket;
		try {
			// A manager destroyed while this connect was under way closes it and starts no threads.
			if (!reconnect) {
				socket.close();
				return;
			}
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			
			// Both streams are fetched before any thread starts, so a failure here retries without
			// leaving half the threads running.
			receiveThread = new SocketReceiveThread(inputStream, this);
			receiveThread.start();

			sendThread = new SocketSendThread(outputStream, this);
			sendThread.start();
			// Messages sent while connecting go out now, in order.
			synchronized (waiting) {
				for (PhoneUpdateMessage message : waiting) {
					sendThread.send(message);
				}
				waiting.clear();
			}
			
			state = STATE_CONNECTED;
			
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					for (ClientConnectionListener listener : getListeners()) {
						listener.onClientConnected();
					}
				}
			});
			
		}
		catch (Exception e) {
			if (reconnect) {
				connect();
			}
		}
	}
	
	public synchronized void onError() {
		// While a connect is already in progress, an error does not start a second one.
		if (state != STATE_CONNECTING) {
			disconnect();
			if (reconnect) {
				connect();
			}
			
		}
		
		// Listeners hear of a disconnect even when no reconnect was triggered.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (ClientConnectionListener listener : getListeners()) {
					listener.onClientDisconnected();
				}
			}
		});
	}
	
	@Override
	public void sendCommand(PhoneUpdateMessage message) {
		// Messages sent while the first connection is being made wait for it; others sent before
		// it is up are dropped.
		synchronized (waiting) {
			if (sendThread != null) {
				sendThread.send(message);
			} else if (state == STATE_CONNECTING) {
				waiting.add(message);
			}
		}
	}

	@Override
	public boolean isConnected() {
		// An error or destroy disconnects, so this is false until the next connection is made.
		return state == STATE_CONNECTED;
	}
	
	public synchronized void disconnect() {
		state = STATE_IDLE;
		if (receiveThread != null) {
			receiveThread.destroy();
			receiveThread = null;
		}
		if (sendThread != null) {
			sendThread.destroy();
			sendThread = null;
		}
	}
	
	@Override
	public void destroy() {	
		// A destroyed manager neither reconnects after the error that closing causes nor keeps
		// trying to connect.
		reconnect = false;
		SocketConnectThread retrying = connectThread;
		if (retrying != null) {
			retrying.destroy();
		}
		try {
			if (socket != null) {
				// Closing the socket first makes the blocked reader and writer fail so their
				// threads end.
				socket.close();
			}
			disconnect();
		}
		catch (IOException e) {
		}
	}
}
