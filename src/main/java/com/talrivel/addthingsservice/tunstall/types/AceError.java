/*
 * Two authentication failures: a key that has expired and a key that is invalid.
 */
package com.talrivel.addthingsservice.tunstall.types;

public enum AceError {
    AUTH_EXPIRED_KEY,
    AUTH_INVALID_KEY
}
