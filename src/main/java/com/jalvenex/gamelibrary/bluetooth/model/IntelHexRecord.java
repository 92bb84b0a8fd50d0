/*
 * Plain holder for a record's length, address and data bytes.
 */
package com.jalvenex.gamelibrary.bluetooth.model;

public class IntelHexRecord {

    public int length;
    public int address;
    public byte[] data;
}
