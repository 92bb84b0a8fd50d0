/*
 * Always encodes as the fixed two bytes 0x30, 0x20, in a new array on each call.
 */
package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

public class ProgrammerGetSyncCommand extends BluetoothCommand {

    @Override
    public byte[] toBytes() {
        return new byte[]{0x30, 0x20};
    }
}
