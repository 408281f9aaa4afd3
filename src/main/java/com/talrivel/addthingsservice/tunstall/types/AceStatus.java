/*
 * Mutable holder for temperature, battery voltage and battery state readings.
 */
package com.talrivel.addthingsservice.tunstall.types;

public class AceStatus {
    public int temperature;
    public int batteryVoltage_mV;
    public AceBatteryState batteryState;
}
