/*
 * Reads the base header, then six little-endian signed 16-bit values stored interleaved as a min
 * and max for each of three axes. toString prints only these pairs and leaves out the header
 * fields.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationStatusMessage extends BaseStatusMessage {

	// min/max pairs for three axes
	private int[] values = new int[6];
	
	@Override
	public String toString(){
		String result = "";

		// Axis i keeps its min at index 2i and its max at 2i+1, so the second axis uses values[2]
		// and values[3].
		for(int i=0; i<3; i++){
			result += "Min: " + Integer.toString(values[i*2+0]) + "\n";
			result += "Max: " + Integer.toString(values[i*2+1]) + "\n";
		}
		
		return result;
	}
	
	@Override
	public int getSize() {
		// Four header bytes plus six shorts of two bytes each.
		return 4 + 12;
	}

	@Override
	public void fromBytes(byte[] array) {
		super.fromBytes(array);
		
		ByteBuffer buf = ByteBuffer.wrap(array, 4, array.length - 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		for(int i=0; i<6; i++)
			values[i] = (int)buf.getShort();
	}
}
