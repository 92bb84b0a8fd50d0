package com.jalvenex.gamelibrary.bluetooth.model;

/**
 * base class for bluetooth messages
 */
public abstract class BluetoothMessage {
    /**
     * returns the size of the message in bytes
     */
    public abstract int getSize();

    /**
     * creates a message out of bytes
     */
    public abstract void fromBytes(byte[] src);
}
