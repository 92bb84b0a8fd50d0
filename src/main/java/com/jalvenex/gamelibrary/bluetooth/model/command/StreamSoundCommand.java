package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * stream sound command: command byte, one byte with the data length,
 * then the streamed sound data
 */
public class StreamSoundCommand extends BluetoothCommand {

    private byte[] stream;

    @Override
    public byte[] toBytes() {
        // stream must be set before toBytes, since its length sizes the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(2 + stream.length);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put((byte) 0x04);
        // Only the low byte of the length is kept. An 80-byte page gives 0x04 0x50 followed by the
        // data.
        buffer.put((byte) (stream.length & 0xFF));
        buffer.put(stream);
        return buffer.array();
    }

    public byte[] getStream() {
        return stream;
    }

    public void setStream(byte[] bytes) {
        stream = bytes;
    }
}
