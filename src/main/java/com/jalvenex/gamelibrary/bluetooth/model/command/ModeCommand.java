/*
 * Encodes a two-byte mode command. The first byte is always 0x01 and the second carries the mode
 * in its high four bits, so MODE_CALIBRATE_GYROSCOPE (0x0C) gives 0xC0. toBytes() rewrites and
 * returns the same array on each call, so an earlier result changes when the command is encoded
 * again.
 */
package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

public class ModeCommand extends BluetoothCommand {

    public static final byte MODE_IDLE = 0x00;
    public static final byte MODE_RAW = 0x01;
    public static final byte MODE_SCALED = 0x02;
    public static final byte MODE_YAW_PITCH_ROLL = 0x03;
    public static final byte MODE_CALIBRATE_ACCELEROMETER = 0x0B;
    public static final byte MODE_CALIBRATE_GYROSCOPE = 0x0C;
    public static final byte MODE_CALIBRATE_MAGNETOMETER = 0x0D;
    public static final byte MODE_PROGRAMMER = 0x0F;
    private byte mode = MODE_RAW;
    private byte[] bytes = new byte[2];

    @Override
    public byte[] toBytes() {
        bytes[0] = 0x01;
        bytes[1] = (byte) (mode << 4);
        return bytes;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
