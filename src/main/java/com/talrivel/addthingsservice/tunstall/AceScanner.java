/*
 * Filters Bluetooth LE advertisements for a manufacturer-specific block that carries a known
 * 16-bit id, and reports each match with its mapped AceState and RSSI. startScan and stopScan hand
 * the adapter the same LeScanCallback instance, which Android needs in order to stop the scan it
 * started. The callback walks the record's length-prefixed structures to the first manufacturer
 * block, then checks the id and three fixed bytes. It keeps no state between calls, so repeated
 * advertisements from one device are each reported.
 */
package com.talrivel.addthingsservice.tunstall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talrivel.addthingsservice.tunstall.types.AceState;

public class AceScanner {
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;

    private static final int ADV_STATE_NORMAL = 0x2509;
    private static final int ADV_STATE_ADMIN = 0x1209;
    private static final int ADV_STATE_UPGRADE = 0x0709;

    private final AceScannerCallback mCallback;
    private BluetoothAdapter mBluetoothAdapter;

    public AceScanner(AceScannerCallback callback, BluetoothAdapter adapter) {
        mCallback = callback;

        mBluetoothAdapter = adapter;
    }

    public void startScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            int start = 0;
            int length = 0;
            // i sits on a length byte at the top of each pass. After reading it, i points at the
            // type byte, and since length counts type plus data, i += length lands on the next
            // length byte.
            for (int i = 0; i < scanRecord.length;) {
                length = scanRecord[i++] & 0xff;
                // A zero length, or a record that ends right after a length byte, stops the walk
                // with start at the end, so the check below fails.
                if (length == 0 || i >= scanRecord.length) {
                    start = scanRecord.length;
                    break;
                }
                int type = scanRecord[i] & 0xff;
                if (type == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    start = i;
                    break;
                }
                i += length;
                // when no manufacturer block is found, start ends past the record
                start = i;
            }

            // start is the type byte, so start + length within the record guarantees that bytes
            // start+1 to start+8 exist. The block must be exactly 9 bytes including its type.
            if (start + length <= scanRecord.length && length == 9) {
                // The id is little-endian: 0x09 at start+1 and 0x25 at start+2 give 0x2509, the
                // NORMAL value.
                int appId = ((scanRecord[start + 2] & 0xff) << 8) + (scanRecord[start + 1] & 0xff);
                AceState state = AceState.UNKNOWN;
                if (appId == ADV_STATE_NORMAL) {
                    state = AceState.NORMAL;
                } else if (appId == ADV_STATE_ADMIN) {
                    state = AceState.ADMIN;
                } else if (appId == ADV_STATE_UPGRADE) {
                    state = AceState.UPGRADE;
                }
                
                boolean lengthOk = scanRecord[start + 3] == 0x18;
                boolean typeOk = scanRecord[start + 4] == (byte) 0xE2;
                boolean companyIdOk = scanRecord[start + 5] == (byte) 0x88;
                
                if (state != AceState.UNKNOWN && lengthOk && typeOk && companyIdOk) {
                    mCallback.onDeviceFound(device, state, rssi);
                }
            }
        }
    };
}
