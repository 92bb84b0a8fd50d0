/*
 * Decodes the base header and then nine little-endian signed 16-bit readings, three each for
 * accelerometer, gyroscope and magnetometer, and keeps them as unscaled ints. toString appends
 * each sensor's three values under its own heading after the base text.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RawStatusMessage extends BaseStatusMessage {

	private int[] acceleroMeterValues = new int[3];
	private int[] gyroScopeValues = new int[3];
	private int[] magnetoMeterValues = new int[3];
	
	@Override
	public String toString(){
		String result = super.toString();
		result += "\nAccelerometer:\n";
		for(int i=0; i<acceleroMeterValues.length; i++)
			result += Integer.toString(acceleroMeterValues[i]) + "\n";
		result += "\nGyroscope:\n";
		for(int i=0; i<gyroScopeValues.length; i++)
			result += Integer.toString(gyroScopeValues[i]) + "\n";
		result += "\nMagnetometer:\n";
		for(int i=0; i<magnetoMeterValues.length; i++)
			result += Integer.toString(magnetoMeterValues[i]) + "\n";
		
		return result;
	}
	
	@Override
	public int getSize() {
		// Four header bytes plus nine shorts of two bytes each, which gives 18.
		return 4 + 18;
	}

	@Override
	public void fromBytes(byte[] array) {
		super.fromBytes(array);
		
		// bytes 5-10: accelerometer data (6 byte)
		// bytes 11-16: gyro data (6 byte)
		// bytes 17-22: magnetometer data (6 byte)
		ByteBuffer buf = ByteBuffer.wrap(array, 4, array.length - 4);
		// Wrapping with an offset sets the buffer position to 4, so the relative reads below start
		// right after the header.
		buf.order(ByteOrder.LITTLE_ENDIAN);

        // The loop order must follow the wire order: accelerometer at array offsets 4–9, gyroscope
        // at 10–15 and magnetometer at 16–21.
        for(int i=0; i<3; i++)
        	this.acceleroMeterValues[i] = (int)buf.getShort();
        for(int i=0; i<3; i++)
        	this.gyroScopeValues[i] = (int)buf.getShort();
        for(int i=0; i<3; i++)
        	this.magnetoMeterValues[i] = (int)buf.getShort();
	}
}
