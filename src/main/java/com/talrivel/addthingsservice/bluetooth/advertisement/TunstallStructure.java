/*
 * Result of an ACE block in manufacturer data: the high and low nibbles of the block's first byte,
 * exposed as aceMode and aceType, each from 0 to 15.
 */
package com.talrivel.addthingsservice.bluetooth.advertisement;

public class TunstallStructure extends AdStructure {
    private int aceMode;
    private int aceType;

    protected TunstallStructure(int length, int type, int aceMode, int aceType) {
        super(length, type);
        this.aceMode = aceMode;
        this.aceType = aceType;
    }

    public int getAceMode() {
        return aceMode;
    }

    public int getAceType() {
        return aceType;
    }
}
