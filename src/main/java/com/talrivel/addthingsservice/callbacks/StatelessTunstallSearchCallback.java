/*
 * Parses each scan result's advertisement into structures and, for every TunstallStructure whose
 * ace type is 0, reports a new StatelessTunstallController built from the device address. Other
 * structures and other ace types are ignored. No state is kept, so each qualifying advertisement
 * calls the callback again, even for a device already reported.
 */
package com.talrivel.addthingsservice.callbacks;

import android.content.Context;

import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructure;
import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructureParser;
import com.talrivel.addthingsservice.bluetooth.advertisement.TunstallStructure;
import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;

import java.io.IOException;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class StatelessTunstallSearchCallback extends ScanCallback {

    private static final String TAG = "TunstallSearch";

    private OnTunstallFoundStatelessCallback callback;

    private Context context;

    public StatelessTunstallSearchCallback(OnTunstallFoundStatelessCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        byte[] advertisement = result.getScanRecord().getBytes();
        try {
            List<AdStructure> list = AdStructureParser.parseScanRecord(advertisement);

            for (AdStructure ad : list) {
                if (ad instanceof TunstallStructure) {
                    // Only ace type 0 is accepted; a record holding two such structures reports
                    // the same address twice.
                    if (((TunstallStructure) ad).getAceType() == 0) {
                        callback.onFound(new StatelessTunstallController(result.getDevice().getAddress()));
                    }
                }

            }
        } catch (IOException e) {
            // Parse errors are only printed, so that result is dropped with no callback.
            e.printStackTrace();
        }
    }
}
