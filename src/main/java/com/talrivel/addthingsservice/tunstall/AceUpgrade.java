/*
 * Drives a firmware upgrade of a Bluetooth LE device over two characteristics of one vendor
 * service. connect() opens the link, and the GATT callback then discovers the service and enables
 * notifications on both characteristics. It reports onConnected once both descriptor writes
 * succeed. performUpgrade() sends a setup command with the image size and CRC, and the device's
 * notification replies steer the rest: ready-to-stream starts 20-byte blocks on the stream
 * characteristic, each sent when the previous write completes, and ready-to-commit sends the
 * commit command. All writes share one GattQueue, and a disconnect clears it along with the cached
 * gatt and characteristics.
 */
package com.talrivel.addthingsservice.tunstall;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.tunstall.types.AceUpgradeError;

import java.util.UUID;

public class AceUpgrade {
    // Constants
    private static final String TAG = AceUpgrade.class.getSimpleName();
    /**
     * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID ACE_SERVICE_UUID = UUID.fromString("00003000-1212-efde-1523-785feabcd124");
    private static final UUID AUTH_AND_STREAM_CHAR_UUID = UUID.fromString("00003001-1212-efde-1523-785feabcd124");
    private static final UUID DATA_AND_COMMAND_CHAR_UUID = UUID.fromString("00003002-1212-efde-1523-785feabcd124");

    // Firmware Update Commands
    private static final int CMD_SETUP_FW = 0;
    private static final int CMD_COMMIT_FW = 1;
    private static final int CMD_REBOOT = 2;
    private static final int CMD_VERSION = 3;
    private static final int CMD_SVN_REV = 4;
    private static final int CMD_SERIAL = 5;

    // Firmware Update Responses
    private static final int RESULT_UNKNOWN_COMMAND = 0;
    /**
     * Response codes arrive as the first byte of a notification on the data-and-command
     * characteristic and are matched in onCharacteristicChanged.
     */
    private static final int RESULT_READY_TO_STREAM = 1;
    private static final int RESULT_READY_TO_COMMIT = 2;
    private static final int RESULT_WRITING_FW = 3;
    private static final int RESULT_WRONG_MSG_SIZE = 4;
    private static final int RESULT_INVALID_FW_SIZE = 5;
    private static final int RESULT_INVALID_FW_WRITE = 6;
    private static final int RESULT_BAD_TRANSFER_CRC = 7;
    private static final int RESULT_BAD_FLASH_CRC = 8;
    private static final int RESULT_NO_VALID_FW = 9;
    private static final int RESULT_REBOOTING = 10;
    private static final int RESULT_VERSION = 11;
    private static final int RESULT_SVN_REV = 12;
    private static final int RESULT_SERIAL = 13;

    // Member variables
    private final Context mContext;
    /**
     * Set when the connection comes up and cleared on disconnect; disconnect(), performUpgrade and
     * writeNextFirmwareBlock all use it, so they need a live connection.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mAuthAndStreamChar;
    private BluetoothGattCharacteristic mDataAndCommandChar;
    private final GattQueue mGattQueue;
    private final AceUpgradeCallback mCallback;
    private byte[] mFirmware;
    /**
     * Index in mFirmware of the next byte to stream; reset to 0 on each ready-to-stream reply and
     * advanced by each block queued.
     */
    private int mOffset;
    /**
     * Each flag is set once the notification descriptor write for its characteristic succeeds;
     * both are needed before onConnected is reported.
     */
    private boolean mAuthNotificationActive;
    private boolean mDataNotificationActive;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                // The characteristics are only looked up once discovery completes, in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the queue drops any writes still waiting, so a later connection starts
                // with an empty queue; the status argument is not checked in either branch.
                mAuthAndStreamChar = null;
                mDataAndCommandChar = null;
                mBluetoothGatt = null;
                mGattQueue.clear();
                // close() releases this gatt client, so a further connection needs a new connect()
                // call.
                gatt.close();
                mCallback.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Find the characteristics we need
                for (BluetoothGattService service : gatt.getServices()) {
                    // Only the first service with the matching UUID is used.
                    if (service.getUuid().equals(ACE_SERVICE_UUID)) {
                        mAuthAndStreamChar = service.getCharacteristic(AUTH_AND_STREAM_CHAR_UUID);
                        mAuthAndStreamChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        mDataAndCommandChar = service.getCharacteristic(DATA_AND_COMMAND_CHAR_UUID);
                        break;
                    }
                }

                // Disconnecting here leads to onConnectionStateChange with STATE_DISCONNECTED,
                // which reports onDisconnected.
                if (mAuthAndStreamChar == null || mDataAndCommandChar == null) {
                    Log.e(TAG, "Characteristics not found");
                    gatt.disconnect();
                } else {
                    // Enable notifications for characteristics
                    gatt.setCharacteristicNotification(mAuthAndStreamChar, true);
                    gatt.setCharacteristicNotification(mDataAndCommandChar, true);

                    // The flags are reset before the descriptor writes so onConnected waits for
                    // both writes of this connection; setCharacteristicNotification above only
                    // enables delivery on this side.
                    mAuthNotificationActive = false;
                    mDataNotificationActive = false;

                    // Both descriptor writes go through the queue, so the second starts only after
                    // the first one's onDescriptorWrite.
                    BluetoothGattDescriptor descriptor = mAuthAndStreamChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    mGattQueue.writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    descriptor = mDataAndCommandChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    mGattQueue.writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            } else {
                Log.e(TAG, String.format("onServicesDiscovered FAILED, status: %d", status));

                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The finished write is popped first, so the queue can start its next item before
                // the next block is added behind it.
                mGattQueue.onWriteComplete(gatt);

                // Only a completed write on the stream characteristic sends the next block, so
                // blocks go out one per completed write; command writes on the other
                // characteristic do not trigger this.
                if (characteristic.getUuid().equals(AUTH_AND_STREAM_CHAR_UUID)) {
                    writeNextFirmwareBlock();
                }
            } else {
                Log.e(TAG, String.format("onCharacteristicWrite FAILED, status: %d", status));

                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Starts true, so a notification from any characteristic other than data-and-command
            // ends the connection; an empty value on that characteristic is ignored without
            // disconnecting.
            boolean disconnect = true;

            if (characteristic.getUuid().equals(DATA_AND_COMMAND_CHAR_UUID)) {
                if (value.length >= 1) {
                    disconnect = false;

                    // value[0] is a signed byte, so codes from 0x80 upward read as negative and
                    // fall to default.
                    switch (value[0]) {
                        case RESULT_READY_TO_STREAM:
                            // Streaming restarts from the first byte each time the device reports
                            // it is ready.
                            mOffset = 0;
                            writeNextFirmwareBlock();
                            break;
                        case RESULT_READY_TO_COMMIT:
                            mGattQueue.writeCharacteristic(mBluetoothGatt, mDataAndCommandChar, new byte[]{CMD_COMMIT_FW});
                            break;
                        case RESULT_WRITING_FW:
                            mCallback.onUpgradeComplete();
                            disconnect = false;
                            break;
                        case RESULT_WRONG_MSG_SIZE:
                            mCallback.onUpgradeFailed(AceUpgradeError.INVALID_COMMAND);
                            disconnect = true;
                            break;
                        case RESULT_INVALID_FW_SIZE:
                            mCallback.onUpgradeFailed(AceUpgradeError.INVALID_FW_SIZE);
                            disconnect = false;
                            break;
                        case RESULT_INVALID_FW_WRITE:
                            mCallback.onUpgradeFailed(AceUpgradeError.FW_WRITE_OVERFLOW);
                            disconnect = true;
                            break;
                        case RESULT_BAD_TRANSFER_CRC:
                            mCallback.onUpgradeFailed(AceUpgradeError.BAD_TRANSFER_CRC);
                            disconnect = true;
                            break;
                        case RESULT_BAD_FLASH_CRC:
                            mCallback.onUpgradeFailed(AceUpgradeError.BAD_FLASH_CRC);
                            disconnect = true;
                            break;
                        case RESULT_NO_VALID_FW:
                            mCallback.onUpgradeFailed(AceUpgradeError.NO_VALID_FW);
                            disconnect = true;
                            break;
                        default:
                            mCallback.onUpgradeFailed(AceUpgradeError.INVALID_RESPONSE);
                            disconnect = true;
                    }
                } else {
                    disconnect = false;
                }
            }

            if (disconnect) {
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattQueue.onWriteComplete(gatt);

                if (descriptor.getCharacteristic().getUuid().equals(AUTH_AND_STREAM_CHAR_UUID)) {
                    mAuthNotificationActive = true;
                } else if (descriptor.getCharacteristic().getUuid().equals(DATA_AND_COMMAND_CHAR_UUID)) {
                    mDataNotificationActive = true;
                }

                // Both flags are true only after the second of the two descriptor writes, which is
                // when onConnected fires.
                if (mAuthNotificationActive && mDataNotificationActive) {
                    mCallback.onConnected();
                }
            } else {
                Log.e(TAG, String.format("onDescriptorWrite FAILED, status: %d", status));

                gatt.disconnect();
            }
        }
    };

    /**
     * A null callback is only logged; it is still stored and used by later callback calls.
     */
    public AceUpgrade(Context context, AceUpgradeCallback callback) {
        if (callback == null) {
            Log.e(TAG, "initialize: null callback");
        }

        mCallback = callback;
        mContext = context;
        mGattQueue = new GattQueue();
    }

    /**
     * Computes a 16-bit CRC starting from 0: for each byte it swaps the two bytes of crc, xors the
     * byte in, then folds shifted copies of the low bits back in and masks to 16 bits. An empty
     * array gives 0.
     */
    private int calculateCRC16(byte[] bytes) {
        int crc = 0;

        for (byte b : bytes) {
            crc = ((crc << 8) | (crc >> 8)) & 0xFFFF;
            // Masking with 0xFF makes negative bytes count as 128 to 255 instead of sign-extending
            // them.
            crc ^= (int) b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            // Bits shifted above bit 15 here and on the next line are dropped by the mask at the
            // end of the step.
            crc ^= (crc << 8) << 4;
            crc ^= ((crc & 0xFF) << 4) << 1;
            crc = crc & 0xFFFF;
        }

        return crc;
    }

    /**
     * Queues the next block of up to 20 bytes from mOffset and reports progress. It is called on
     * ready-to-stream and after each completed stream write, and returns without writing once
     * mOffset reaches the end, which ends the chain. Needs mFirmware set by performUpgrade.
     */
    private void writeNextFirmwareBlock() {
        int blockSize = mFirmware.length - mOffset;

        // Max bytes for BLE characteristic is 20
        if (blockSize > 20) {
            blockSize = 20;
        } else if (blockSize == 0) {
            return;
        }

        byte[] block = new byte[blockSize];
        System.arraycopy(mFirmware, mOffset, block, 0, blockSize);

        mGattQueue.writeCharacteristic(mBluetoothGatt, mAuthAndStreamChar, block);
        mOffset += blockSize;

        // Progress is reported when mOffset is a multiple of 100 (every fifth full block) and at
        // the end: for a 250-byte image, offsets run 20, 40, ..., 240, 250, and progress is
        // reported at 100, 200 and 250 as 0.4, 0.8 and 1.0.
        if (mOffset % 100 == 0 || mOffset == mFirmware.length) {
            mCallback.onTransferProgress((mOffset * 1.0) / (mFirmware.length * 1.0));
        }
    }

    public void connect(BluetoothDevice device) {
        // autoConnect false asks for a direct connection attempt; all results arrive in
        // mGattCallback.
        device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        // Needs a connection: mBluetoothGatt is null before one comes up and after a disconnect.
        mBluetoothGatt.disconnect();
    }

    /**
     * Call after onConnected, since it uses the gatt and characteristics found during discovery.
     * It only sends the setup command; streaming starts when the device answers ready-to-stream.
     */
    public void performUpgrade(byte[] firmwareData) {
        int crc = calculateCRC16(firmwareData);

        // Kept so writeNextFirmwareBlock can slice blocks from it while the device requests them.
        mFirmware = firmwareData;

        // 4 bytes of firmware size (low byte first)
        // 2 bytes of firmware CRC-16-CCITT (low byte first)
        byte[] upgradeCommand = new byte[]{
                CMD_SETUP_FW,
                (byte)(firmwareData.length & 0xFF),
                (byte)((firmwareData.length >> 8) & 0xFF),
                (byte)((firmwareData.length >> 16) & 0xFF),
                (byte)((firmwareData.length >> 24) & 0xFF),
                (byte)(crc & 0xFF),
                (byte)((crc >> 8) & 0xFF)
        };

        // For a 70000-byte image (0x00011170), the command byte 0 is followed by the size bytes
        // 0x70, 0x11, 0x01, 0x00 and then the CRC's low byte and high byte.
        mGattQueue.writeCharacteristic(mBluetoothGatt, mDataAndCommandChar, upgradeCommand);
    }
}
