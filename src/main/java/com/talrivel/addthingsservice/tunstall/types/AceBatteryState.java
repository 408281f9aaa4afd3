/*
 * Four battery condition levels, GOOD, LOW, WARN and BAD, held by AceActionResult and AceStatus.
 */
package com.talrivel.addthingsservice.tunstall.types;

public enum AceBatteryState {
    GOOD,
    LOW,
    WARN,
    BAD
}
