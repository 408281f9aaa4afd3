/*
 * Mutable data holder that pairs an AceLockResult outcome with energy, temperature, battery
 * voltage, battery state and warning fields.
 */
package com.talrivel.addthingsservice.tunstall.types;

public class AceActionResult {
    public AceLockResult result;
    public int energy_usage_uAh;
    public int temperature;
    public int batteryVoltage_mV;
    public AceBatteryState batteryState;
    public int warnings;
}
