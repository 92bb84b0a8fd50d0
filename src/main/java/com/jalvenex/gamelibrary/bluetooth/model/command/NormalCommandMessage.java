/*
 * Adds bit 3 of the second byte when continuous is set, so raw mode with continuous on encodes as
 * 0x01, 0x18.
 */
package com.jalvenex.gamelibrary.bluetooth.model.command;

public class NormalCommandMessage extends ModeCommand {

    private boolean continuous = false;
    private byte[] bytes;

    @Override
    public byte[] toBytes() {
        bytes = super.toBytes();
        bytes[1] |= (continuous ? 1 : 0) << 3;
        return bytes;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }
}
