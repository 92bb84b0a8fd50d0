package com.jalvenex.gamelibrary.connection.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.connection.model.GsonMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;

public class SocketSendThread extends Thread {

	private boolean active = true;
	private OutputStream outputStream;
	private LinkedList<GsonMessage> commands = new LinkedList<GsonMessage>();
	private SocketConnectionManager connectionManager;
	
	public SocketSendThread(OutputStream outputStream, SocketConnectionManager connectionManager) {
		this.outputStream = outputStream;
		this.connectionManager = connectionManager;
	}
	
	@Override
	public void run() {
		Log.v("SocketSendThread", "Started");
		PrintWriter out = new PrintWriter(outputStream);
		try {
			while (true) {
				GsonMessage command;
				synchronized (commands) {
					while (true) {
						if (!commands.isEmpty()) {
							command = commands.removeFirst();
							break;
						}
						// Each notify wakes this wait; a wakeup after destroy ends the thread even
						// if commands are still queued, and a destroy that came while a message
						// was being written is not waited for.
						if (active) {
							commands.wait();
						}
						if (!active) {
							Log.v("SocketSendThread", "Stopped");
							return;
						}						
					}
				}
				String s = connectionManager.getMessage(command);
				// Each message is one line, so the receiver must split input on newlines.
				out.println(s);
				out.flush();
				// PrintWriter keeps write errors to itself; a failed write is a broken connection.
				if (out.checkError()) {
					throw new IOException("Send failed");
				}
			}
		}
		catch (Exception e) {
			// Any write or encoding failure tears down the connection through the manager.
			connectionManager.onError();
			Log.v("SocketSendThread", "Stopped");
		}
	}
	
	public void send(GsonMessage command) {
		synchronized (commands) {
			commands.add(command);
			commands.notify();
		}
	}
	
	public void destroy() {
		// Setting active alone is not enough; the notify below wakes the waiting thread so it sees
		// the change.
		active = false;
		synchronized (commands) {
			commands.notify();
		}
	}
	
}
