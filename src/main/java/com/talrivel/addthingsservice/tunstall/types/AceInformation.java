/*
 * Identifying details with sentinel defaults: null strings, hwRev -1 and productId INVALID. model
 * is left at Java's default of null.
 */
package com.talrivel.addthingsservice.tunstall.types;

public class AceInformation {
    public enum ProductId {
        INVALID,
        UNKNOWN,
        ACE,
        ACE_S,
        ACE_GATE,
        ACE_MED,
        ACE_GATE_S
    }

    public String serialNumber = null;
    public String fwVersion = null;
    public int hwRev = -1;
    public ProductId productId = ProductId.INVALID;
    public String model;
}
