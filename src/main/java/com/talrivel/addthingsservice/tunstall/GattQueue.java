/*
 * Serializes GATT descriptor and characteristic writes so that only one of them is outstanding at
 * a time. The head of the queue is the write in flight. An add starts a write only when it made
 * the queue size 1, and onWriteComplete pops the head and starts the next. The GATT write
 * callbacks call onWriteComplete, and so does a refused write. The lock guards only the queue
 * itself, and the GATT calls run outside it.
 */
package com.talrivel.addthingsservice.tunstall;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

class GattQueue {
    private static final String TAG = GattQueue.class.getSimpleName();
    /**
     * The head is the operation currently being written; it stays queued until its completion is
     * reported.
     */
    private final Queue<GattOperation> mWriteQueue;

    /**
     * One queued write: each constructor sets exactly one of characteristic or descriptor, plus
     * the value to write.
     */
    private class GattOperation {
        public final BluetoothGattCharacteristic characteristic;
        public final BluetoothGattDescriptor descriptor;
        public final byte[] data;

        public GattOperation(BluetoothGattCharacteristic characteristic, byte[] data) {
            this.descriptor = null;
            this.characteristic = characteristic;
            this.data = data;
        }

        public GattOperation(BluetoothGattDescriptor descriptor, byte[] data) {
            this.descriptor = descriptor;
            this.characteristic = null;
            this.data = data;
        }
    }

    public GattQueue() {
        mWriteQueue = new LinkedList<>();
    }

    public void clear() {
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
        }
    }

    public void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] data) {
        boolean writeNeeded = false;

        synchronized (mWriteQueue) {
            mWriteQueue.add(new GattOperation(descriptor, data));

            // Size 1 means the queue was empty, so no write is in flight and this one starts now;
            // otherwise it waits for onWriteComplete.
            if (mWriteQueue.size() == 1) {
                writeNeeded = true;
            }
        }

        if (writeNeeded) {
            // The value is set right before the write because writeDescriptor sends the
            // descriptor's stored value.
            descriptor.setValue(data);
            // A write the stack refuses gets no callback, so it is taken off the head here.
            if (!gatt.writeDescriptor(descriptor)) {
                onWriteComplete(gatt);
            }
        }
    }

    public void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean writeNeeded = false;

        synchronized (mWriteQueue) {
            mWriteQueue.add(new GattOperation(characteristic, data));

            if (mWriteQueue.size() == 1) {
                writeNeeded = true;
            }
        }

        if (writeNeeded) {
            characteristic.setValue(data);
            // Refused characteristic writes are popped the same way as refused descriptor writes.
            if (!gatt.writeCharacteristic(characteristic)) {
                onWriteComplete(gatt);
            }
        }
    }

    /**
     * Must be called once per completed or refused write. On an empty queue, remove() throws
     * NoSuchElementException.
     */
    public void onWriteComplete(BluetoothGatt gatt) {
        GattOperation nextOperation = null;

        synchronized (mWriteQueue) {
            mWriteQueue.remove();

            if (mWriteQueue.size() > 0) {
                // element() peeks without removing, so the next operation stays at the head while
                // it is in flight.
                nextOperation = mWriteQueue.element();
            }
        }

        if (nextOperation != null) {
            if (nextOperation.descriptor != null) {
                nextOperation.descriptor.setValue(nextOperation.data);
                if (!gatt.writeDescriptor(nextOperation.descriptor)) {
                    // A refused write pops itself and tries the next one by recursion, so a run of
                    // refusals drains the queue one call deeper per item.
                    onWriteComplete(gatt);
                }
            } else if (nextOperation.characteristic != null) {
                nextOperation.characteristic.setValue(nextOperation.data);
                if (!gatt.writeCharacteristic(nextOperation.characteristic)) {
                    onWriteComplete(gatt);
                }
            } else {
                Log.e(TAG, "onWriteComplete: GattOperation not valid");
            }
        }
    }
}
