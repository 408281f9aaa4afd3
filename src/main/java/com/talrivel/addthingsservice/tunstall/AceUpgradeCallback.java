/*
 * Receives link state, transfer progress as a fraction from 0 to 1, and the upgrade's success or
 * failure reason from AceUpgrade.
 */
package com.talrivel.addthingsservice.tunstall;

import com.talrivel.addthingsservice.tunstall.types.AceUpgradeError;

public interface AceUpgradeCallback {
    void onConnected();

    void onDisconnected();

    void onTransferProgress(double completionPercentage);

    void onUpgradeComplete();

    void onUpgradeFailed(AceUpgradeError error);
}
