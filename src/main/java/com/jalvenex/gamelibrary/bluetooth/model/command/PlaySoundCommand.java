/*
 * Serialises a three-byte command: 0x03 followed by the sound length as a big-endian short. A
 * length of 960 (0x03C0) encodes as 0x03, 0x03, 0xC0.
 */
package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * play sound command: command byte followed by the sound length
 * as a big-endian short
 */
public class PlaySoundCommand extends BluetoothCommand {

    private short soundLength;

    public PlaySoundCommand() {
        soundLength = 0;
    }

    public short getSoundLength() {
        return soundLength;
    }

    public void setSoundLength(short soundLength) {
        this.soundLength = soundLength;
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put((byte) 0x03);
        // Negative lengths are written as their two's-complement bytes, since putShort stores all
        // 16 bits unchanged.
        buffer.putShort((short) (soundLength & 0xFFFF));
        return buffer.array();
    }
}
