package com.jalvenex.gamelibrary.bluetooth.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the controller's frames: one command byte, then the payload that the matching message
 * takes. A byte that starts no known message is skipped. A broken stream is reported as an error.
 */
public class ReceiveThread extends Thread {
	private InputStream inputStream;
	private ControllerDevice controller;
	private boolean active = true;

	public ReceiveThread(InputStream inputStream, ControllerDevice controller) {
		this.inputStream = inputStream;
		this.controller = controller;
	}

	@Override
	public void run() {
		Log.v("ReceiveThread", "Started");
		DataInputStream in = new DataInputStream(inputStream);
		try {
			while (active) {
				int command = in.read();
				// -1 is the end of the stream and is reported as an error.
				if (command < 0) {
					throw new EOFException("The controller closed the connection");
				}
				BluetoothMessage message = controller.onCreateMessage(command);
				// An unknown byte is skipped, and the next byte is read as a new command.
				if (message != null) {
					byte[] payload = new byte[message.getSize()];
					// readFully waits for the whole payload. An end of stream inside it throws
					// EOFException.
					in.readFully(payload);
					message.fromBytes(payload);
					controller.onMessage(message);
				}
			}
		} catch (IOException e) {
			// After destroy, the exception from the closed stream is not reported.
			if (active) {
				controller.onError(e.getMessage());
			}
		}
		Log.v("ReceiveThread", "Stopped");
	}

	public void destroy() {
		active = false;
		try {
			// Closing the stream ends a blocked read.
			inputStream.close();
		} catch (IOException ignored) {
		}
	}
}
