/*
 * Parses each scan result into advertisement structures and logs every iBeacon structure as hex
 * next to the device address. Structures whose proximity UUID equals BEACON_SERVICE_UUID go to the
 * callback with a new controller for the address, plus the minor, major and RSSI. Nothing is
 * stored, so each repeated advertisement from one beacon brings another onFound call.
 */
package com.talrivel.addthingsservice.callbacks;

import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructure;
import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructureParser;
import com.talrivel.addthingsservice.bluetooth.advertisement.IBeaconStructure;
import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class StatelessBeaconSearchCallback extends ScanCallback {

    private static final String TAG = "BeaconSearch";

    private OnBeaconFoundStatelessCallback callback;

    private static final UUID BEACON_SERVICE_UUID = UUID.fromString("6956bb1b-69df-4680-81e5-ed0e2b541481");

    private Context context;

    public StatelessBeaconSearchCallback(OnBeaconFoundStatelessCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        try {
            // A parse failure throws IOException, caught below, so the whole result is dropped and
            // no structure from it is reported.
            List<AdStructure> list = AdStructureParser.parseScanRecord(result.getScanRecord().getBytes());

            for (AdStructure ad : list) {
                if (ad instanceof IBeaconStructure) {
                    // Logged before the UUID check, so iBeacons of other services show in the
                    // debug log too, once per iBeacon structure.
                    printAdvertisementString(result.getScanRecord().getBytes(), result.getDevice().getAddress());

                    IBeaconStructure iBeacon = (IBeaconStructure) ad;
                    if (BEACON_SERVICE_UUID.equals(iBeacon.getProximityUuid())) {
                        callback.onFound(new StatelessBeaconController(result.getDevice().getAddress()), iBeacon.getMinor(), iBeacon.getMajor(), result.getRssi());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, so bytes 0x0A and 0xFF give "0aff"; a null
     * record logs nothing.
     */
    private void printAdvertisementString(byte[] data, String address) {
        if (data == null) {
            return;
        }
        String s = "";
        for (byte b : data) {
            s += String.format("%02x", b);
        }

        Log.d(TAG, address + " -- " + s);
    }
}
