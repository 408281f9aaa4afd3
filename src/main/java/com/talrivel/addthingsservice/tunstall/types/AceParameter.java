/*
 * Immutable address/value pair, the unit that AceConfiguration reads from and writes to.
 */
package com.talrivel.addthingsservice.tunstall.types;

public class AceParameter {
    public final int address;
    public final int value;

    public AceParameter(int address, int value) {
        this.address = address;
        this.value = value;
    }
}
