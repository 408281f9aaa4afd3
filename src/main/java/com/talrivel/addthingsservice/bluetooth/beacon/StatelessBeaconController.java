/*
 * Sends one text command to a beacon over a serial-style GATT service and relays what comes back.
 * sendCommand connects through BleActionManager by MAC, waits briefly, discovers services and
 * finds the RX and TX characteristics. It then turns on TX notifications by writing the
 * configuration descriptor, waits again and writes the command bytes to RX. Replies arrive as TX
 * notifications; each non-blank one goes to OnEvent.onResponse and triggers a disconnect three
 * seconds later. Connection changes and errors reach OnEvent.onControlResponse as CONNECTED,
 * DISCONNECTED or BLE_FAILED.
 */
package com.talrivel.addthingsservice.bluetooth.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.connectionmanager.GattOperation;

import java.util.UUID;

public class StatelessBeaconController extends StatelessController{
    private final static String TAG = "BeaconContrl";
    //BEACON CONTROL UUIDs
    private static final String UART_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The characteristic the command text is written to.
     */
    private static final String RX_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The characteristic whose notifications carry the beacon's replies.
     */
    private static final String TX_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    //BLE UUIDs
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Milliseconds between queuing the notification descriptor write and handing RX and TX over,
     * so the command goes out only after notification setup has had time to take effect.
     */
    private static final long BEFORE_CMD_WAIT_TIME = 600;
    /**
     * Milliseconds from the connected state to the discovery call.
     */
    private static final long BEFORE_DISCOVER_CHARS = 100;

    private String mac;

    /**
     * Only the MAC is kept; each sendCommand call asks for a connection of its own.
     */
    public StatelessBeaconController(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Returns what BleActionManager reports for the connection request. The command is written
     * later from the GATT callbacks, and the reply arrives through callback.
     */
    public BleActionManager.ConnectionResult sendCommand(Command cmd, Context context, OnEvent callback) {
        BluetoothDevice device = getBluetoothDevice(mac);

        return connect(new OnBeaconChangeCallback() {
            @Override
            public void onTXChange(String response, BluetoothGatt gatt) {
                // Whitespace-only notifications are ignored and leave the link open.
                if (!response.trim().isEmpty()) {
                    callback.onResponse(response);
                    Log.i(TAG, "Beacon responded: " + response);

                    // The disconnect waits 3000 ms on the main looper, so replies in that window
                    // still reach onResponse; the disconnected state that follows reports
                    // DISCONNECTED.
                    new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.disconnect();
                        }
                    }, 3000);
                }
            }

            @Override
            public void onConnect() {
                // Runs inside the delayed discovery task, so CONNECTED is reported once discovery
                // has been started, not when the link first comes up.
                callback.onControlResponse("CONNECTED");
            }

            @Override
            public void onDisconnect() {
                callback.onControlResponse("DISCONNECTED");
            }

            @Override
            public void onRXandTXDiscovered(BluetoothGattCharacteristic rx, BluetoothGattCharacteristic tx, BluetoothGatt gatt) {
                // Hands the command captured from the outer call to the private overload, which
                // writes it.
                sendCommand(cmd, rx, gatt, context, callback);
            }

            @Override
            public void onBleError() {
                // Raised only when the notification descriptor write is refused.
                callback.onControlResponse("BLE_FAILED");
            }
        }, device, context);
    }

    /**
     * Resolves the UART service and RX characteristic from gatt and queues the command through
     * BleActionManager. A missing service or characteristic is only logged, and the callback hears
     * nothing from this method.
     */
    private void sendCommand(Command cmd, BluetoothGattCharacteristic charRX, BluetoothGatt gatt, Context context,OnEvent callback) {
        BluetoothGattService service = gatt.getService(UUID.fromString(UART_SERVICE_UUID));
        BleActionManager blm = BleActionManager.getInstance(context);

        if (service != null) {
            BluetoothGattCharacteristic rxC = service.getCharacteristic(UUID.fromString(RX_CHAR_UUID));

            if(rxC != null) {
                // getBytes uses the platform charset; the command texts are plain ASCII, so
                // "Version?" becomes 8 bytes.
                Log.d(TAG, "Writing \"" + cmd.getStringCommand() + "\" to charactristic");
                // A false return means the write was not queued, reported as BLE_FAILED and the
                // link dropped; a failed write result instead reruns discovery, which writes the
                // command again.
                if(!blm.writeCharacteristic(rxC, cmd.getStringCommand().getBytes(), new GattOperation.OperationResult<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // A successful write needs no action here, because the reply comes back
                        // through TX notifications.
                        if (!result) {
                            // Rediscovery is posted to the main looper instead of running inside
                            // the result callback.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Could't write to characteristic, discovering services again");
                                    gatt.discoverServices();
                                }
                            });
                        }
                    }
                })) {
                    callback.onControlResponse("BLE_FAILED");
                    gatt.disconnect();
                }
            } else {
                Log.i(TAG, "Characteristic was null!");
            }
        }
        else {
            Log.i(TAG,"Service was null!");
        }
    }

    /**
     * Registers a GATT callback with BleActionManager for this MAC and maps its events onto the
     * OnBeaconChangeCallback steps in this order: connect, discover, enable notifications, hand
     * over RX and TX, relay notifications.
     */
    private BleActionManager.ConnectionResult connect(final OnBeaconChangeCallback callback, BluetoothDevice device, final Context context) {
        BleActionManager blm = BleActionManager.getInstance(context);

        BleActionManager.ConnectionResult result = BleActionManager.getInstance(context).connectToDevice(context, mac, new BluetoothGattCallback() {
            // Kept on the callback object so the delayed task can read them; every successful
            // discovery sets them again.
            private BluetoothGattCharacteristic rx, tx;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                // Only the connected and disconnected states lead to action; other states are just
                // logged.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.i(TAG, "State CONNECTED, starting service discovery");
                    // discover services after a short delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                            callback.onConnect();
                        }
                    }, BEFORE_DISCOVER_CHARS);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.i(TAG, "GATT: onConnectionStateChange(" + Integer.toString(newState) + ")");

                    // DISCONNECTED is reported first, and then the client is closed; the gatt
                    // object must not be used after close.
                    callback.onDisconnect();
                    gatt.close();
                } else {
                    Log.i(TAG, "GATT: onConnectionStateChange(" + Integer.toString(newState) + ")");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery, or a missing service or characteristic, drops the link, which
                // the page sees as DISCONNECTED.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = gatt.getService(UUID.fromString(UART_SERVICE_UUID));
                    if (service != null) {
                        Log.d("Service::", service.getUuid().toString());

                        rx = service.getCharacteristic(UUID.fromString(RX_CHAR_UUID));
                        tx = service.getCharacteristic(UUID.fromString(TX_CHAR_UUID));
                        if (rx != null && tx != null) {
                            Log.d("Char RX::", rx.getUuid().toString());
                            Log.d("Char TX::", tx.getUuid().toString());

                            // notify tx
                            gatt.setCharacteristicNotification(tx, true);

                            // write the configuration descriptor
                            BluetoothGattDescriptor descriptor = tx.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));

                            // setCharacteristicNotification only turns on delivery on the phone
                            // side; the beacon starts notifying once this descriptor holds
                            // ENABLE_NOTIFICATION_VALUE. The write's result is ignored, and only a
                            // false return aborts with BLE_FAILED.
                            if(!blm.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, new GattOperation.IgnoreResult<Boolean>())) {
                                callback.onBleError();
                                gatt.disconnect();
                                return;
                            }

                            // The handover waits BEFORE_CMD_WAIT_TIME, so the command write comes
                            // after the descriptor write.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onRXandTXDiscovered(rx, tx, gatt);
                                }
                            }, BEFORE_CMD_WAIT_TIME);
                            // Reaching this point means setup succeeded, so the disconnect below
                            // is skipped.
                            return;
                        }
                    }
                }
                gatt.disconnect();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // getStringValue(0) decodes the value from offset 0 as a string; this code turns
                // on notifications only for TX.
                callback.onTXChange(characteristic.getStringValue(0), gatt);
            }
        });

        return result;
    }

    /**
     * Steps of one connection in the order they normally fire. onConnect comes once discovery
     * starts, onRXandTXDiscovered once notifications are set up, onTXChange for each notification
     * and onDisconnect at the end. onBleError fires when the notification setup is refused.
     */
    public interface OnBeaconChangeCallback {
        void onConnect();
        void onDisconnect();
        void onBleError();
        void onRXandTXDiscovered(BluetoothGattCharacteristic rx, BluetoothGattCharacteristic tx, BluetoothGatt gatt);
        void onTXChange(String response, BluetoothGatt gatt);
    }

    /**
     * Each constant's text is written to RX as bytes.
     */
    public enum Command {
        ACTIVATE("Activate"),
        DEACTIVATE("Deactivate"),
        VERSION("Version?");

        private String command;

        Command(String cmd) {
            command = cmd;
        }

        public String getStringCommand() {
            return command;
        }

        /**
         * "Version" without a question mark gives VERSION, whose text is "Version?". Unknown names
         * return null, and a null argument throws NullPointerException from the string switch.
         */
        public static Command fromString(String c) {
            switch(c) {
                case "Activate":
                    return ACTIVATE;

                case "Deactivate":
                    return DEACTIVATE;

                case "Version":
                    return VERSION;
            }

            return null;
        }
    }
}
