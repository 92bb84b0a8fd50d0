/*
 * Decodes the four-byte header that every status message starts with: a loop-time byte, a
 * little-endian 16-bit battery voltage in millivolts converted to volts, and a bitmask holding two
 * button states and two LED states. The subclasses in this package call fromBytes here first and
 * then read their own payload from offset 4 onward. toString reports only loop time and battery,
 * and subclasses append their fields after it.
 */
package com.jalvenex.gamelibrary.bluetooth.model.message;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseStatusMessage extends BluetoothMessage {

	private int loopTime = 0;
	private boolean button1Active;
	private boolean button2Active;
	private boolean led1Active;
	private boolean led2Active;
	private float batteryLevel = 0;
	
	@Override
	public String toString(){
		String result = "";
		result += "Looptime: " + Integer.toString(loopTime) + "\n";
		result += "Battery: " + Float.toString(batteryLevel) + "\n";
		
		return result;
	}
	
	@Override
	public int getSize() {
		// Four bytes, matching the three reads in fromBytes: one byte, one short and one byte.
		return 4;
	}
	
	@Override
	public void fromBytes(byte[] array) {
		// byte 1=looptime, byte 2-3=vbat(mV), byte 4=button/LED bitmask
		ByteBuffer buf = ByteBuffer.wrap(array);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// The byte is read signed, so a raw 0xC8 becomes -56 rather than 200.
		this.loopTime = (int)buf.get();
		   
		// Little-endian signed short in millivolts, divided to volts: bytes 0x9A 0x0F give 0x0F9A
		// = 3994 mV, stored as 3.994.
		this.batteryLevel = ((float)buf.getShort()) / 1000.0f;
		
		byte bitmask = buf.get();
		      
		// Bit 0 is button 1, bit 1 button 2, bit 2 LED 1 and bit 3 LED 2, with higher bits
		// ignored; a bitmask of 0x05 sets button1Active and led1Active.
		this.button1Active = (((bitmask >> 0) & 0x01) > 0);
		this.button2Active = (((bitmask >> 1) & 0x01) > 0);
		this.led1Active = (((bitmask >> 2) & 0x01) > 0);
		this.led2Active = (((bitmask >> 3) & 0x01) > 0);
	}
	
	public int getLoopTime() {
		return loopTime;
	}
	public void setLoopTime(int loopTime) {
		this.loopTime = loopTime;
	}
	public boolean isButton1Active() {
		return button1Active;
	}
	public void setButton1Active(boolean button1Active) {
		this.button1Active = button1Active;
	}
	public boolean isButton2Active() {
		return button2Active;
	}
	public void setButton2Active(boolean button2Active) {
		this.button2Active = button2Active;
	}
	public boolean isLed1Active() {
		return led1Active;
	}
	public void setLed1Active(boolean led1Active) {
		this.led1Active = led1Active;
	}
	public boolean isLed2Active() {
		return led2Active;
	}
	public void setLed2Active(boolean led2Active) {
		this.led2Active = led2Active;
	}

	public float getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(float batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
}
