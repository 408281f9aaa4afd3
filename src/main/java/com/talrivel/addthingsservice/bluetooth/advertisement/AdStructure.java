/*
 * Base for one parsed advertisement element, keeping its declared length and AD type.
 */
package com.talrivel.addthingsservice.bluetooth.advertisement;

public abstract class AdStructure {
    private int length;
    private int type;

    protected AdStructure(int length, int type) {
        this.length = length;
        this.type = type;
    }
}
