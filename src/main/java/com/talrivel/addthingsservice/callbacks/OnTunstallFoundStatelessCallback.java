/*
 * Receives a StatelessTunstallController, built from the device address, for each device a scan
 * accepts.
 */
package com.talrivel.addthingsservice.callbacks;

import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;

public interface OnTunstallFoundStatelessCallback {

    void onFound(StatelessTunstallController tunstallController);
}
