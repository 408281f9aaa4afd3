/*
 * Enumerates four states: UNKNOWN, NORMAL, ADMIN and UPGRADE.
 */
package com.talrivel.addthingsservice.tunstall.types;

public enum AceState {
    UNKNOWN,
    NORMAL,
    ADMIN,
    UPGRADE
}
