package com.jalvenex.gamelibrary.bluetooth.model;

/**
 * base class for bluetooth commands
 */
public abstract class BluetoothCommand {
    /**
     * Returns the bytes to send for this command.
     */
    public abstract byte[] toBytes();
}
