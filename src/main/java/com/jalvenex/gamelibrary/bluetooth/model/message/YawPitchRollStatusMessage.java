/*
 * Decodes the base header and then three little-endian floats in the order yaw, pitch, roll,
 * negating yaw as it is read. The setters store values as given, so the inversion happens only
 * when decoding from bytes.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class YawPitchRollStatusMessage extends BaseStatusMessage {

	private float roll = 0;
	private float pitch = 0;
	private float yaw = 0;
	
	@Override
	public int getSize() {
		// Four header bytes plus three floats of four bytes each.
		return 4+12;
	}
	
	@Override
	public void fromBytes(byte[] array) {
		super.fromBytes(array);

		// bytes 5-8: z-axis/yaw
		// bytes 9-12: y-axis/pitch
		// bytes 13-16: x-axis/roll
		ByteBuffer buf = ByteBuffer.wrap(array, 4, array.length - 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// A wire value of 15.0 is stored as -15.0.
		this.yaw = -buf.getFloat();	// invert direction
		this.pitch = buf.getFloat();
		this.roll = buf.getFloat();
	}
	
	@Override
	public String toString(){
		String result = super.toString();
		result += "Yaw: " + Float.toString(yaw) + "\n";
		result += "Pitch: " + Float.toString(pitch) + "\n";
		result += "Roll: " + Float.toString(roll) + "\n";
		
		return result;
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getYaw() {
		return yaw;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}
}
