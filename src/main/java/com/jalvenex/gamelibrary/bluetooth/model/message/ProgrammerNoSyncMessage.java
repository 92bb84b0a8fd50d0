/*
 * Message with a size of one byte and no decoded fields: fromBytes ignores its input and toString
 * returns an empty string.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

public class ProgrammerNoSyncMessage extends BluetoothMessage {

	@Override
	public String toString(){
		String result = "";
		return result;
	}
	
	@Override
	public int getSize() {
		return 1;
	}

	@Override
	public void fromBytes(byte[] array) {
	}

}
