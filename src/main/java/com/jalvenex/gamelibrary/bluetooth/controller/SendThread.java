/*
 * A single writer drains a queue that other threads fill. send appends under the queue's lock and
 * wakes the writer. run takes the first command under the lock, then writes it outside the lock.
 * destroy clears active and wakes the writer, which returns only once the queue is empty, so
 * commands queued before destroy are still written. A write error is passed to the controller and
 * ends the thread.
 */
package com.jalvenex.gamelibrary.bluetooth.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Writes the queued commands to the controller in order, each as its bytes at the time it is sent.
 */
public class SendThread extends Thread {
	private boolean active = true;
	private OutputStream outputStream;
	private LinkedList<BluetoothCommand> commands = new LinkedList<BluetoothCommand>();
	private ControllerDevice controller;

	public SendThread(OutputStream outputStream, ControllerDevice controller) {
		this.outputStream = outputStream;
		this.controller = controller;
	}

	@Override
	public void run() {
		Log.v("SendThread", "Started");
		try {
			while (true) {
				BluetoothCommand command;
				synchronized (commands) {
					while (commands.isEmpty()) {
						if (!active) {
							Log.v("SendThread", "Stopped");
							return;
						}
						commands.wait();
					}
					command = commands.removeFirst();
				}
				// Writing outside the lock lets send keep queueing while a slow write blocks.
				outputStream.write(command.toBytes());
				outputStream.flush();
			}
		} catch (IOException e) {
			controller.onError(e.getMessage());
		} catch (InterruptedException e) {
		}
		Log.v("SendThread", "Stopped");
	}

	public void send(BluetoothCommand command) {
		synchronized (commands) {
			commands.add(command);
			commands.notify();
		}
	}

	public void destroy() {
		active = false;
		synchronized (commands) {
			commands.notify();
		}
	}
}
