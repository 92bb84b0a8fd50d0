/*
 * Keeps trying to open a TCP socket to the given host and port until it succeeds or is destroyed,
 * then hands the connected socket to SocketConnectionManager.onConnected and ends. After each
 * failed attempt it sleeps, doubling the pause each time.
 */
package com.jalvenex.gamelibrary.connection.controller;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnectThread extends Thread {

	private static final int TIMEOUT = 5000;
	
	private boolean active = true;
	private int timeout = TIMEOUT;
	
	public String url;
	public int port;
	private SocketConnectionManager connectionManager;
	
	public SocketConnectThread(String url, int port, SocketConnectionManager connectionManager) {
		this.url = url;
		this.port = port;
		this.connectionManager = connectionManager;
	}
	
	public void run() {
		Log.v("SocketConnectThread", "Started");
		while (active) {
			Log.v("SocketConnectThread", "Connecting");
			Socket socket = new Socket();
			try {
				// The connect timeout stays fixed at TIMEOUT; only the pause between attempts
				// grows.
				socket.connect(new InetSocketAddress(url, port), TIMEOUT);
			}
			catch (Exception e) {
				try {
					socket.close();
				}
				catch (IOException e1) {
				}
			}
			// A failed or timed-out connect leaves the socket unconnected, so this branch is taken
			// only after a successful connect.
			if (socket.isConnected()) {
				Log.v("SocketConnectThread", "Connected");
				connectionManager.onConnected(socket);
				return;
			}
			Log.v("SocketConnectThread", "Connection Failed, reconnecting in " + Integer.toString(timeout) + " ms");
			try {
				Thread.sleep(timeout);
			}
			catch (InterruptedException e) {
			}
			// Pauses run 5000, 10000, 20000 ms and so on.
			timeout = timeout * 2;
		}
		Log.v("SocketConnectThread", "Stopped");
	}
	
	public void destroy() {
		active = false;		
		// The interrupt cuts a pending sleep short, so the loop rechecks active at once.
		this.interrupt();
	}
	
	
	
}
