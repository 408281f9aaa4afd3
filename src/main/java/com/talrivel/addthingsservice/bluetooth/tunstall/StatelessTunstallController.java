/*
 * Drives one Tunstall lock, identified by its MAC address, over BLE. Each public operation opens a
 * new GATT connection through the shared BleActionManager and passes its own callback, which
 * decides what to send once the lock has accepted the login. The private connect method runs the
 * GATT protocol: it discovers the ACE service, enables notifications on its two characteristics,
 * logs in with the stored key and answers the lock's 16-byte challenge, then routes replies on the
 * data characteristic by their first byte. configure reads a parameter, changes it and writes it
 * back; performOperation sends an action or key command. Fixed keys received from the lock are
 * stored per MAC and uploaded.
 */
package com.talrivel.addthingsservice.bluetooth.tunstall;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.connectionmanager.GattOperation;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.TunstallActionData;
import com.talrivel.addthingsservice.model.TunstallKeyData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.TunstallKeySendReceiver;
import com.talrivel.addthingsservice.tasks.SendLockAction;
import com.talrivel.addthingsservice.tasks.SendLockKey;
import com.talrivel.addthingsservice.tunstall.AceCommand;
import com.talrivel.addthingsservice.tunstall.AceKey;
import com.talrivel.addthingsservice.tunstall.types.AceAction;
import com.talrivel.addthingsservice.tunstall.types.AceActionResult;
import com.talrivel.addthingsservice.tunstall.types.AceBatteryState;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;
import com.talrivel.addthingsservice.tunstall.types.AceError;
import com.talrivel.addthingsservice.tunstall.types.AceLockResult;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A controller representing the operation of a Tunstall lock.
 */
public class StatelessTunstallController extends StatelessController {

    /**
     * The configurable parameters of the lock.
     */
    public enum Config {
        /**
         * configure maps each constant to a lock parameter address; the trailing comment gives the
         * Java type configure expects as the value.
         */
        CLOCKWISE_TURN_DIRECTION, // true/false
        BUTTON_ACTION; // see AceConfiguration.ButtonAction

        /**
         * Maps the external setting name to a constant; unrecognised names yield null, so callers
         * must check the result before calling configure.
         */
        public static Config fromString(String configName) {
            switch (configName) {
                case "ClockwiseTurnDirection": {
                    return CLOCKWISE_TURN_DIRECTION;
                }
                case "ButtonAction": {
                    return BUTTON_ACTION;
                }
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Operations we support
     */
    public enum Operation {
        OPEN,
        CLOSE,
        GET_KEY,
        REVOKE_KEY;

        /**
         * "Configure" yields null like any unknown name; configuration is requested through
         * configure with a Config, not through performOperation.
         */
        public static Operation fromString(String operationName) {
            switch (operationName) {
                case "Configure": {
                    return null;
                }
                case "Open": {
                    return OPEN;
                }
                case "Close": {
                    return CLOSE;
                }
                case "GetKey": {
                    return GET_KEY;
                }
                case "RevokeKey": {
                    return REVOKE_KEY;
                }
            }
            return null;
        }
    }
    /**
     * Used both to open the connection and as the key under which the fixed-key secret is stored,
     * read and removed through SharedPrefHelper.
     */
    private String mac; //this is the MAC address of the lock
    private final static String TAG = StatelessTunstallController.class.getSimpleName();

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the lock push changes of its characteristic.
     */
    final static private UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The ACE service carries two characteristics. The auth one carries the login challenge and
     * its one-byte result. The data one carries commands and their replies, each tagged by a
     * leading type byte.
     */
    final static private UUID ACE_SERVICE_UUID = UUID
            .fromString("00003000-1212-efde-1523-785feabcd124");
    final static private UUID AUTH_AND_STREAM_CHAR_UUID = UUID
            .fromString("00003001-1212-efde-1523-785feabcd124");
    final static private UUID DATA_AND_COMMAND_CHAR_UUID = UUID
            .fromString("00003002-1212-efde-1523-785feabcd124");

    /**
     * These are the values of the single byte the lock sends on the auth characteristic after the
     * challenge response.
     */
    final static private int AUTH_RESULT_OK = 0;
    final static private int AUTH_RESULT_INVALID_KEY = 1;
    final static private int AUTH_RESULT_INVALID_SECRET = 2;

    public StatelessTunstallController(String mac){
        this.mac = mac;

    }

    /**
     * Builds the login key from the secret stored for this MAC, with the other constructor
     * arguments fixed. Returns null when nothing is stored; the connection then skips the login
     * and goes straight to onAuthenticated.
     */
    private AceKey readKey(Context context){
        byte[] data = SharedPrefHelper.readKey(context, mac);
        if (data != null){
            Log.d(TAG, "Found stored fixed key");
            return new AceKey(1486264140, 1604442621, data, "S163370177" );
        }
        return null;

    }
    /**
     * Opens the GATT link and installs a callback object whose fields hold the state of this one
     * connection: the two characteristics, whether notifications are confirmed on each, and the
     * key. Returns the manager's result for the connection attempt.
     */
    private BleActionManager.ConnectionResult connect(final OnTunstallChangeCallback callback, BluetoothDevice lock, final Context context) {
        final BleActionManager manager = BleActionManager.getInstance(context);

        return manager.connectToDevice(context, mac, new BluetoothGattCallback() {

            BluetoothGattCharacteristic auth;
            BluetoothGattCharacteristic data;
            boolean mAuthNotificationActive;
            boolean mDataNotificationActive;
            AceKey key;
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                // The key is read again on every connection, before service discovery, so a key
                // stored or removed by an earlier session is picked up.
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    key = readKey(context);
                    gatt.discoverServices();
                    callback.onConnect();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closing here releases the GATT client, so every operation needs a new
                    // connect call.
                    gatt.close();
                    callback.onDisconnect();
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // get the characteristics of the ACE service

                    for(BluetoothGattService service : gatt.getServices()){
                        // Only the first service with the ACE UUID is used; if none is present,
                        // both fields stay null and the check below disconnects.
                        if(service.getUuid().equals(ACE_SERVICE_UUID)){
                            Log.d(TAG, "Characteristics found!");
                            auth = service.getCharacteristic(AUTH_AND_STREAM_CHAR_UUID);
                            data = service.getCharacteristic(DATA_AND_COMMAND_CHAR_UUID);
                            break;
                        }
                    }

                    if (auth == null || data == null) {
                        Log.e(TAG, "Characteristics not found");
                        gatt.disconnect();
                        return;
                    }
                    // Enabling notifications takes two steps: the local flag set here, and a
                    // descriptor write on the lock whose completion is tracked in
                    // onDescriptorWrite. The flags are reset first so that login waits for both
                    // writes of this connection.
                    gatt.setCharacteristicNotification(auth, true);
                    gatt.setCharacteristicNotification(data, true);
                    mAuthNotificationActive = false;
                    mDataNotificationActive = false;

                    BluetoothGattDescriptor desc =
                            auth.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    boolean success = manager.writeDescriptor(
                            desc,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                            new GattOperation.IgnoreResult<>());
                    desc = data.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    // The &= operator does not short-circuit, so the second descriptor write is
                    // queued even if the first was refused; a refusal of either is reported as a
                    // write failure.
                    success &= manager.writeDescriptor(
                            desc,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                            new GattOperation.IgnoreResult<>());
                    if( !success ){
                        callback.onWriteFailed();
                        return;
                    }

                    // The default callbacks do nothing here; the login starts from
                    // onDescriptorWrite once both descriptor writes are confirmed.
                    callback.onCharsFound(auth, data, gatt);
                } else {
                    Log.e(TAG, "onServicesDiscovered FAILED, status: " + status);
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                // Only failures are handled: any failed characteristic write, including the login
                // or the challenge response, ends the connection. Successful writes need no
                // action, because the lock answers by notification.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "onCharacteristicWrite FAILED, status: " + status);
                    callback.onWriteFailed();
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // This local hides the data characteristic field, which is why the auth-success
                // branch below refers to this.data.
                byte[] data = characteristic.getValue();

                if (characteristic.getUuid().equals(AUTH_AND_STREAM_CHAR_UUID)) {
                    // On the auth characteristic the length selects the meaning: 16 bytes are a
                    // challenge and 1 byte is the login result; packets of any other length are
                    // ignored.
                    if (data.length == 16) {
                        Log.i(TAG, "onTXChange Auth challenge, data: " + Arrays.toString(data));
                        // answer the lock's challenge with the stored key
                        if(key == null){
                            // Without a stored key the challenge cannot be answered, so it is
                            // reported as an invalid key and the link is dropped.
                            callback.onConnectionFailed(AceError.AUTH_INVALID_KEY);
                            gatt.disconnect();

                        }else {
                            byte[] response = key.challengeResponse(data);

                            manager.writeCharacteristic(auth, response,
                                    new GattOperation.IgnoreResult<>());
                        }
                    } else if (data.length == 1) {
                        // Unknown result codes are ignored and the connection stays open. On a
                        // rejection the stored secret is deleted, so the next connection does not
                        // retry it. The lock's invalid-secret result is reported as
                        // AUTH_INVALID_KEY and its invalid-key result as AUTH_EXPIRED_KEY.
                        if (data[0] == AUTH_RESULT_OK) {
                            Log.i(TAG, "onTXChange Auth result AUTH_RESULT_OK  " );
                            callback.onAuthenticated(auth, this.data, gatt);

                        } else if (data[0] == AUTH_RESULT_INVALID_SECRET) {
                            Log.i(TAG, "onTXChange Auth result AUTH_RESULT_INVALID_SECRET, data: " );
                            callback.onConnectionFailed(AceError.AUTH_INVALID_KEY);
                            SharedPrefHelper.removeKey(context, mac);
                            gatt.disconnect();
                        }
                        else if (data[0] == AUTH_RESULT_INVALID_KEY) {
                            Log.i(TAG, "onTXChange Auth result AUTH_RESULT_INVALID_KEY, data: " );
                            callback.onConnectionFailed(AceError.AUTH_EXPIRED_KEY);
                            SharedPrefHelper.removeKey(context, mac);
                            gatt.disconnect();
                        }

                    }

                } else if (characteristic.getUuid().equals(DATA_AND_COMMAND_CHAR_UUID)) {
                    // Packets are routed by their first byte. Only action, config and fixed-key
                    // packets are acted on; the others are logged and the link stays open.
                    if (data.length >= 1) {
                        // the first byte is the packet type
                        switch (data[0]) {
                            case AceCommand.DATA_ACTION: {
                                onActionData(data, gatt);
                                break;
                            }
                            case AceCommand.DATA_INFO: {
                                Log.w(TAG, "Received unhandled response: DATA_INFO");
                                break;
                            }
                            case AceCommand.DATA_CONFIG: {
                                onConfigData(data, characteristic, gatt);
                                break;
                            }
                            case AceCommand.DATA_FIXED_KEY:{
                                //for fixed keys
                                onFixedKeyData(data);
                                // A fixed-key reply ends the session whether or not onFixedKeyData
                                // accepted it.
                                gatt.disconnect();
                                break;
                            }
                            case AceCommand.DATA_BLACKLIST: {
                                Log.w(TAG, "Received unhandled response: DATA_BLACKLIST");
                                break;
                            }
                            case AceCommand.DATA_LOG:{
                                Log.w(TAG, "Received unhandled response: DATA_LOG");
                                break;
                            }
                            default: {
                                Log.e(TAG, "Unknown header for data packet: " + data[0]);
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Invalid data length (1) from lock with data: " + Arrays.toString(data));
                    }
                }
                else{
                    //we are done with this channel
                    gatt.disconnect();

                }
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onDescriptorWrite");
                    // Each confirmed descriptor write sets its own flag. The two confirmations may
                    // arrive in either order, and the login starts only when both flags are set.
                    if (descriptor.getCharacteristic().getUuid().equals(
                            AUTH_AND_STREAM_CHAR_UUID)) {
                        mAuthNotificationActive = true;
                    } else if (descriptor.getCharacteristic().getUuid().equals(
                            DATA_AND_COMMAND_CHAR_UUID)) {
                        mDataNotificationActive = true;
                    }
                    if (mAuthNotificationActive && mDataNotificationActive) {
                        // We're set up and ready for a login.
                        // Send login to sign in as a user
                        if(key != null) {
                            Log.d(TAG, "onDescriptorWrite sending key");
                            byte[] data = AceCommand.makeLoginCommand(key, null, true);
                            manager.writeCharacteristic(auth, data,
                                    new GattOperation.IgnoreResult<>());
                        }else{
                            Log.d(TAG, "Key is null");
                            // Here data is the characteristic field, because the byte array
                            // declared above is scoped to the other branch.
                            callback.onAuthenticated(auth, data, gatt);
                        }

                    }
                } else {
                    Log.e(TAG, "onDescriptorWrite FAILED, status: " + status);
                    gatt.disconnect();
                }

            }

            // In a key request, byte 1 is the subtype and bytes 2 to 17 are the 16-byte secret, so
            // at least 18 bytes are required; shorter packets are ignored. The secret replaces the
            // in-memory key, is stored under this MAC and is queued for upload with the current
            // user id.
            private void onFixedKeyData(byte[] data){
                if (data.length >= 2) {
                    if (data[1] == AceCommand.FIXED_KEY_REQUEST && data.length >= 18) {
                        byte[] secret = new byte[16];
                        for(int i = 0; i < 16; i++){
                            secret[i] = data[i +2];
                        }
                        key = new AceKey(1486264140,1604442621, secret, "S163370177" );
                        SharedPrefHelper.writeKey(context, mac, secret);
                        Log.d("KEY", "Received fixed key");

                        TunstallKeyData keyData = new TunstallKeyData(context,
                                SystemClock.elapsedRealtimeNanos(), SharedPrefHelper.getCurrentUserId(context), mac, secret);
                        new SendLockKey(context, keyData).execute();
                    } else if (data[1] == AceCommand.FIXED_KEY_REVOKE_ALL) {
                        // Byte 2 is the lock's status: only 0 removes the stored key, and any
                        // other value or a missing byte leaves it in place.
                        if (data.length >= 3 && data[2] == 0) {
                            Log.d("KEY", "Keys revoked");

                            SharedPrefHelper.removeKey(context, mac);
                        }
                    }
                }
            }

            private void onActionData(byte[] data, BluetoothGatt gatt) {
                // An action result must be exactly 10 bytes. Bytes 2 and 3 index the AceLockResult
                // and AceBatteryState enums. Java bytes are signed, so values from 0x80 up read as
                // negative; they are rejected along with indices past the end of the enum.
                if (data.length == 10 && data[1] == AceCommand.ACTION_RESULT) {
                    AceLockResult[] lockResults = AceLockResult.values();
                    AceBatteryState[] batteryStates = AceBatteryState.values();
                    if (data[2] < 0 || data[2] >= lockResults.length
                            || data[3] < 0 || data[3] >= batteryStates.length) {
                        Log.e(TAG, "Invalid action data from lock: " + Arrays.toString(data));
                        return;
                    }
                    AceActionResult result = new AceActionResult();
                    result.result = lockResults[data[2]];
                    result.batteryState = batteryStates[data[3]];
                    result.temperature = data[4];
                    result.warnings = data[5];
                    // Two-byte fields are little-endian: with data[6] = 0x10 and data[7] = 0x0B,
                    // the voltage is 0x0B10 = 2832 mV. Masking with 0xFF stops a byte such as 0xF0
                    // from sign-extending to -16.
                    result.batteryVoltage_mV = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
                    result.energy_usage_uAh =
                            (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
                    // Only the lock result's enum name is passed to onTXChange, which forwards it
                    // to the listener and disconnects.
                    callback.onTXChange(result.result.toString(), gatt);
                }
            }

            private void onConfigData(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
                // Get and set replies share one 6-byte layout: bytes 2 and 3 give the parameter
                // number and bytes 4 and 5 its value, both little-endian. For example, 0x05 0x00
                // 0x01 0x00 gives parameter 5 with value 1. Replies of any other length are
                // dropped without notice.
                if (data.length >= 2 && data[1] == AceCommand.CONFIG_GET_PARAMETER) {
                    // Must have correct length
                    if (data.length == 6) {
                        int parameterNumber = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
                        int parameterValue = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);

                        callback.onConfigGet(parameterNumber, parameterValue, characteristic, gatt);
                    }
                }else if (data.length >= 2 && data[1] == AceCommand.CONFIG_SET_PARAMETER) {
                    // Must have correct length
                    if (data.length == 6) {
                        int parameterNumber = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
                        int parameterValue = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);

                        callback.onConfigSet(parameterNumber, parameterValue, characteristic, gatt);
                    }                }
            }
        });
    }

    public String getMac(){
        return this.mac;
    }
    /**
     * After login, reads the current parameter, writes back the changed value, and disconnects
     * once the lock confirms the set. The value's type must match the Config: Boolean for turn
     * direction, ButtonAction for the button action. A wrong type is reported to the listener as a
     * control response before anything is written.
     */
    public BleActionManager.ConnectionResult configure(final Config config, final Object value, Context context, final StatelessController.OnEvent callback) {
        final BleActionManager manager = BleActionManager.getInstance(context);
        return connect(new DefaultTunstallChangeCallback(callback) {
            @Override
            public void onAuthenticated(BluetoothGattCharacteristic auth, BluetoothGattCharacteristic data, BluetoothGatt gatt) {
                Log.i(TAG, "authenticated(" + config.toString() + ")");
                // This is step one: request the current value, which arrives through onConfigGet.
                switch (config) {
                    case CLOCKWISE_TURN_DIRECTION: {
                        send(data, AceCommand.makeConfigGetParameter(AceConfiguration.ADDRESS_LOCK_FLAGS));
                        break;
                    }
                    case BUTTON_ACTION: {
                        send(data, AceCommand.makeConfigGetParameter(AceConfiguration.ADDRESS_USER_BUTTON_ACTION));
                        break;
                    }
                }
            }

            @Override
            public void onConfigGet(int config, int value, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
                Log.i(TAG, "Received config value " + Integer.toHexString(value));
                // The config argument here is the parameter number from the lock; setSetting
                // switches on the outer Config instead.
                setSetting(value, characteristic, gatt);
            }

            @Override
            public void onConfigSet(int config, int value, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
                Log.i(TAG, "Setting changed to " + value);
                // The set reply completes the exchange, so the link is closed.
                gatt.disconnect();
            }

            private void setSetting(int current, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {

                switch (config) {
                    case CLOCKWISE_TURN_DIRECTION: {
                        if (!(value instanceof Boolean)) {
                            Log.e(TAG, "Bad setting");
                            callback.onControlResponse("Configuration value for " + config.toString() + " must be true/false!");
                            gatt.disconnect();
                            return;
                        }
                        // True ORs LOCK_FLAG_COUNTERCLOCKWISE into the value just read and false
                        // masks it out, keeping the other flag bits. That is why the current value
                        // is fetched first.
                        send(characteristic, AceCommand.makeConfigSetParameter(AceConfiguration.ADDRESS_LOCK_FLAGS, (boolean) value
                                ? current | AceConfiguration.LOCK_FLAG_COUNTERCLOCKWISE : current & ~AceConfiguration.LOCK_FLAG_COUNTERCLOCKWISE));
                        break;
                    }
                    case BUTTON_ACTION: {
                        if (!(value instanceof AceConfiguration.ButtonAction)) {
                            Log.e(TAG, "Bad setting");
                            callback.onControlResponse("Configuration value for " + config.toString() + " must be one of " + Arrays.toString(AceConfiguration.ButtonAction.values()));
                            gatt.disconnect();
                            return;
                        }
                        // The button action is written as its enum ordinal, so the order of the
                        // ButtonAction constants must match the lock's numbering.
                        int bytes = ((AceConfiguration.ButtonAction) value).ordinal();
                        send(characteristic, AceCommand.makeConfigSetParameter(AceConfiguration.ADDRESS_USER_BUTTON_ACTION, bytes));
                        break;
                    }
                    default:
                        Log.e(TAG, "Unsupported config value: " + config.toString());
                }
            }

            // The write result is ignored here; a failed write still surfaces through
            // onCharacteristicWrite in connect, which disconnects.
            private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
                manager.writeCharacteristic(characteristic, value, new GattOperation.IgnoreResult<>());
            }
        }, getBluetoothDevice(mac), context);
    }


    /**
     * After login, sends one command on the data characteristic. OPEN and CLOSE end when the
     * lock's action result reaches onTXChange. GET_KEY and REVOKE_KEY end when the fixed-key reply
     * arrives and connect disconnects.
     */
    public BleActionManager.ConnectionResult performOperation(final Operation operation, final Context context, final OnEvent callback) {
        final BleActionManager manager = BleActionManager.getInstance(context);
        return connect(new DefaultTunstallChangeCallback(callback) {
            @Override
            public void onAuthenticated(BluetoothGattCharacteristic auth, BluetoothGattCharacteristic data, BluetoothGatt gatt) {
                switch (operation) {
                    case OPEN: {
                        send(data, AceCommand.makeActionCommand(AceAction.UNLOCK,
                                false, false, false));
                        break;
                    }
                    case CLOSE: {
                        send(data, AceCommand.makeActionCommand(AceAction.LOCK,
                                false, false, false));
                        break;
                    }
                    case GET_KEY: {
                        // The reply is handled by onFixedKeyData, which stores the secret and
                        // starts its upload.
                        send(data, AceCommand.makeFixedKey());
                    }
                    break;
                    case REVOKE_KEY: {
                        send(data, AceCommand.makeRevokeFixedKeys());

                    }
                    break;
                }
                // For OPEN and CLOSE, a location report starts right after the command is queued,
                // without waiting for the lock's result.
                if(operation == Operation.CLOSE || operation == Operation.OPEN) {
                    // The location request is posted to the main looper, so it runs on the main
                    // thread rather than on the thread that delivered the GATT callback.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LocationHelper.getOneLocation(context, new LocationHelper.OnLocationCallback() {
                                @Override
                                public void onLocation(List<Object> locationValues, List<Object> locationExtras) {
                                    // report the lock action together with the location
                                    TunstallActionData data = new TunstallActionData(context, SystemClock.elapsedRealtimeNanos(), locationValues, locationExtras, SharedPrefHelper.getCurrentUserId(context));
                                    // The action record carries the location and the current user,
                                    // and every stored key is sent again on each action.
                                    new SendLockAction(context, data).execute();
                                    //send keys at every action
                                    TunstallKeySendReceiver.trySendAllKeys(context);
                                }

                                // Without a location, or without permission, no action record is
                                // sent and no keys are uploaded.
                                @Override
                                public void onNullLocation() {
                                }

                                @Override
                                public void onNoPermission() {
                                    if (context instanceof Activity) {
                                        // nothing is done without location permission
                                    }
                                }
                            });
                        }
                    });
                }

            }

            private void send(BluetoothGattCharacteristic characteristic, byte[] bytes) {
                manager.writeCharacteristic(characteristic, bytes, new GattOperation.IgnoreResult<>());
            }

        }, getBluetoothDevice(mac), context);
    }

}
