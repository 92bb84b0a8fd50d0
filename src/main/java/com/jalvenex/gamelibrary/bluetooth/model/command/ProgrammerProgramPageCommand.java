/*
 * Frames a page as command byte, 16-bit length high byte first, memory type, page bytes and end
 * byte; a 128-byte page gives 133 bytes with length bytes 0x00 and 0x80.
 */
package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

/**
 * STK500 PROG_PAGE: writes a page of flash ('F') at the loaded address.
 */
public class ProgrammerProgramPageCommand extends BluetoothCommand {
    private byte[] page;

    public ProgrammerProgramPageCommand(byte[] page) {
        // The array is read when toBytes runs.
        this.page = page;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[page.length + 5];
        bytes[0] = 0x64;
        bytes[1] = (byte) (page.length >> 8);
        bytes[2] = (byte) page.length;
        bytes[3] = 'F';
        System.arraycopy(page, 0, bytes, 4, page.length);
        bytes[bytes.length - 1] = 0x20;
        return bytes;
    }
}
