/*
 * Same layout as the raw status message, but each of the nine accelerometer, gyroscope and
 * magnetometer readings is a little-endian 32-bit float instead of a short. fromBytes decodes the
 * base header first and then fills the three arrays in sensor order. toString lists them under
 * headings after the base text.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaledStatusMessage extends BaseStatusMessage {

	private float[] acceleroMeterValues = new float[3];
	private float[] gyroScopeValues = new float[3];
	private float[] magnetoMeterValues = new float[3];
	
	@Override
	public String toString(){
		String result = super.toString();
		result += "\nAccelerometer:\n";
		for(int i=0; i<acceleroMeterValues.length; i++)
			result += Float.toString(acceleroMeterValues[i]) + "\n";
		result += "\nGyroscope:\n";
		for(int i=0; i<gyroScopeValues.length; i++)
			result += Float.toString(gyroScopeValues[i]) + "\n";
		result += "\nMagnetometer:\n";
		for(int i=0; i<magnetoMeterValues.length; i++)
			result += Float.toString(magnetoMeterValues[i]) + "\n";
		
		return result;
	}
	
	@Override
	public int getSize() {
		// Four header bytes plus nine floats of four bytes each, which gives 36.
		return 4 + 36;
	}

	@Override
	public void fromBytes(byte[] array) {
		super.fromBytes(array);
		
		// bytes 5-16: accelerometer data (12 byte)
		// bytes 17-28: gyro data (12 byte)
		// bytes 29-40: magnetometer data (12 byte)
		ByteBuffer buf = ByteBuffer.wrap(array, 4, array.length - 4);
		// The position starts at 4 because of the offset wrap, so the first float read is array
		// bytes 4–7.
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// Each loop bound comes from the array length of 3, so each sensor takes twelve bytes, and
		// a different length would shift where the later sensors are read from.
		for(int i=0; i<this.acceleroMeterValues.length; i++)
        	this.acceleroMeterValues[i] = buf.getFloat(); 
		for(int i=0; i<this.gyroScopeValues.length; i++)
        	this.gyroScopeValues[i] = buf.getFloat(); 
		for(int i=0; i<this.magnetoMeterValues.length; i++)
        	this.magnetoMeterValues[i] = buf.getFloat(); 
	}
}
