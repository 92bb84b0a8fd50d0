package com.jalvenex.gamelibrary.bluetooth.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to the controller's serial port, retrying with a doubling wait until it
 * connects or is destroyed, and hands the open socket to the controller.
 */
public class ConnectThread extends Thread {
	/** The serial port profile of the controller's Bluetooth module. */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int TIMEOUT = 5000;

	private BluetoothDevice device;
	private boolean secure;
	private ControllerDevice controller;
	private BluetoothSocket socket;
	private boolean active = true;
	private int timeout = TIMEOUT;

	public ConnectThread(BluetoothDevice device, boolean secure, ControllerDevice controller) {
		this.device = device;
		this.secure = secure;
		this.controller = controller;
	}

	public void run() {
		Log.v("ConnectThread", "Started");
		while (active) {
			try {
				// A new socket is made on each try because a failed one is closed.
				socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
						: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
				// Discovery slows a connection down.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				socket.connect();
				// The controller owns the socket from here, and the thread ends.
				controller.onConnected(socket);
				return;
			} catch (IOException e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ignored) {
				}
			}
			Log.v("ConnectThread", "Connection failed, reconnecting in " + timeout + " ms");
			try {
				// The interrupt from destroy ends the wait early, and the loop then sees active.
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
			}
			// The waits are 5000, 10000, 20000 ms and so on.
			timeout = timeout * 2;
		}
		Log.v("ConnectThread", "Stopped");
	}

	/** Stops the attempts; closing the pending socket ends a connect that is under way. */
	public void destroy() {
		// active is cleared before the interrupt, so a woken sleep leaves the loop.
		active = false;
		this.interrupt();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
		}
	}
}
