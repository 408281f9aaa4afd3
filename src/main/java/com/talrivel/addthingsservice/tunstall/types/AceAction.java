/*
 * Lists the three actions that can be requested: LOCK, UNLOCK or CALIBRATE.
 */
package com.talrivel.addthingsservice.tunstall.types;

public enum AceAction {
    LOCK,
    UNLOCK,
    CALIBRATE
}
