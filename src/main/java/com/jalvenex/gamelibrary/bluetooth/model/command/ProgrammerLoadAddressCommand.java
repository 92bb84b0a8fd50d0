package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

/**
 * STK500 LOAD_ADDRESS: the flash word address where the next page goes, low byte first.
 */
public class ProgrammerLoadAddressCommand extends BluetoothCommand {
    private int wordAddress;

    public ProgrammerLoadAddressCommand(int wordAddress) {
        this.wordAddress = wordAddress;
    }

    @Override
    public byte[] toBytes() {
        // Example: word address 0x0140 gives 55 40 01 20. Bits above 16 are dropped.
        return new byte[]{0x55, (byte) wordAddress, (byte) (wordAddress >> 8), 0x20};
    }
}
