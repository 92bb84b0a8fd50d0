package com.jalvenex.gamelibrary.bluetooth.model.message;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

/**
 * The bootloader's STK500 INSYNC reply; its one byte is OK (0x10) when the command succeeded.
 */
public class ProgrammerInSyncMessage extends BluetoothMessage {
	private byte status;

	public boolean isOk() {
		return status == 0x10;
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public int getSize() {
		// ReceiveThread reads one byte after the command byte, and that byte is the status.
		return 1;
	}

	@Override
	public void fromBytes(byte[] array) {
		status = array[0];
	}
}
