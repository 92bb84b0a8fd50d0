/*
 * Single-byte message whose one byte is read as an unsigned buffer length from 0 to 255.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

import java.nio.ByteBuffer;

public class NextSoundBufferMessage extends BluetoothMessage {

	private int length;
	
	@Override
	public void fromBytes(byte[] array) {
		ByteBuffer buf = ByteBuffer.wrap(array);
		
		// Masking with 0xff keeps a raw 0xFF as 255 instead of letting it become -1.
		this.length = (int)(buf.get() & 0xff);
	}

	@Override
	public int getSize() {
		return 1;
	}

	public int getBufferLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
