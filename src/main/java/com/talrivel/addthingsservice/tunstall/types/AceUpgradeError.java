/*
 * Seven upgrade failure reasons, ranging from size and command errors to CRC, firmware and
 * response faults.
 */
package com.talrivel.addthingsservice.tunstall.types;

public enum AceUpgradeError {
    INVALID_FW_SIZE,
    INVALID_COMMAND,
    FW_WRITE_OVERFLOW,
    BAD_TRANSFER_CRC,
    BAD_FLASH_CRC,
    NO_VALID_FW,
    INVALID_RESPONSE
}
