package com.jalvenex.gamelibrary.bluetooth.model.command;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;

/**
 * Set LED command: 0x02 followed by one information byte
 * b0 LED1
 * b1 LED2
 * b[7..2] RFU
 */
public class SetLedCommand extends BluetoothCommand {

    private boolean led1;
    private boolean led2;

    /**
     * creates setLedCommand
     *
     * @param led1 enable LED1
     * @param led2 enable LED2
     */
    public SetLedCommand(boolean led1, boolean led2) {
        this.led1 = led1;
        this.led2 = led2;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[2];
        bytes[0] = 0x02;
        // The byte starts at zero, so only the chosen bits are set. Both LEDs on gives 0x02 0x03.
        bytes[1] |= (led1 ? 1 : 0) << 0;
        bytes[1] |= (led2 ? 1 : 0) << 1;
        return bytes;
    }
}
