package com.jalvenex.gamelibrary.connection.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.connection.model.GsonMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the server's messages line by line until the stream ends or fails, then reports the
 * connection as failed.
 */
public class SocketReceiveThread extends Thread {
	
	private SocketConnectionManager connectionManager;
	private InputStream inputStream;
	
	public SocketReceiveThread(InputStream inputStream, SocketConnectionManager connectionManager) {
		this.inputStream = inputStream;
		this.connectionManager = connectionManager;
	}
	
	@Override
	public void run() {
		Log.v("SocketReceiveThread", "Started");
		// Lines are decoded with the platform's default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String str; 
		try {
			// Each line is one JSON message from the server; an empty line is an empty reply.
			while ((str = in.readLine()) != null) {
				Log.v("SocketReceiveThread", str);
				try {
					// A line that cannot be parsed, or whose handling throws, is skipped, and
					// reading goes on.
					GsonMessage message = connectionManager.getGson().fromJson(str, GsonMessage.class);
					if (message != null) {
						connectionManager.onMessage(message);
					} else {
						connectionManager.onEmptyMessage(null);
					}
				} catch (RuntimeException e) {
				}
			}
			// The server closed the connection.
			connectionManager.onError();
		}
		catch (IOException e) {
			// An I/O error reports the connection as failed too.
			connectionManager.onError();
		}
		Log.v("SocketReceiveThread", "Stopped");
	}
	
	public void destroy() {
		try {
			// Closing the stream unblocks readLine with an exception, which also calls onError.
			inputStream.close();
		}
		catch (IOException e) {
		}
	}
}
