/*
 * Coordinates one app-wide Bluetooth LE scanner and a single GATT connection through a lazily
 * created singleton. Scanning switches between a timed short search, driven by a caller's
 * ScanCallback, and a background heartbeat scan that uses the shared BeaconScanCallback.
 * currentCallback records which of the two owns the scanner, and stopping a short search resumes
 * the heartbeat scan. Connects and writes are queued as GattOperation objects and run one at a
 * time: the head of operationQueue is the one in flight. WrapperGattCallback's completion events
 * call onOperationComplete to drop it and start the next. Timeouts are Runnables posted on a
 * main-looper Handler and removed when the expected event arrives.
 */
package com.talrivel.addthingsservice.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.receivers.HeartBeatScannerRestarter;
import com.talrivel.addthingsservice.receivers.HeartbeatBluetoothReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleActionManager {

    private static final String TAG = BleActionManager.class.getSimpleName();
    private Context context;
    protected BluetoothAdapter adapter;
    /**
     * Defaults in milliseconds: 30 000 for a search, 120 000 for a connect and 2 000 for a write.
     * The last two seed connectionTimeout and writeTimeout, which the setters can replace.
     */
    public static final long         DEFAULT_SEARCH_TIMEOUT =    1000 * 30;
    public static final long         DEFAULT_CONNECTION_TIMEOUT =1000 * 120;
    public static final long         DEFAULT_WRITE_TIMEOUT =     1000 * 2;
    /**
     * The open GATT link, or null. It is assigned on the main thread once connectGatt returns and
     * cleared only by disconnectCurrent; connectToDevice refuses to queue a connect while it is
     * set.
     */
    protected BleConnection currentConnection;
    /**
     * Fires connectionTimeout ms after a queued connect is performed, unless STATE_CONNECTED
     * removes it first. It then closes any link and reports the device address to the timeout
     * callback.
     */
    protected final Runnable cancelConnectionTask = new Runnable() {public void run() {
        Log.i(TAG, "Connection timed out");
        synchronized (BleActionManager.this) {
            Iterator iter = operationQueue.iterator();
            if(iter.hasNext()) {
                // Only a connect at the head is dropped, so it is not performed again when the
                // queue resumes; any other head entry is left in place.
                if (iter.next() instanceof GattConnectionOperation)
                    iter.remove();
            }
        }
        // Read before disconnectCurrent, which sets currentConnection to null.
        String address = currentConnection != null ? currentConnection.gatt.getDevice().getAddress() : "Unknown";
        disconnectCurrent();
        if(onConnectTimeoutCallback!=null) onConnectTimeoutCallback.onTimeout(address);
    }};
    protected long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    protected long writeTimeout = DEFAULT_WRITE_TIMEOUT;
    protected OnConnectTimeout onConnectTimeoutCallback;
    /**
     * Fires writeTimeout ms after a write is performed unless onCharacteristicChanged removes it
     * first. It cancels the head operation, advances the queue and reports the timeout through the
     * connect-timeout callback. Last, it drops the link, which also cancels the writes queued up
     * to the next connect.
     */
    protected final Runnable disconnectOnWriteTimeout = new Runnable() {
        public void run() {
            synchronized (BleActionManager.this) {
                if (!operationQueue.isEmpty()) {
                    Log.i(TAG, "Write timed out");
                    GattOperation operation = operationQueue.element();
                    if (operation != null) {
                        operation.cancel();
                        onOperationComplete();
                    }
                    String address = currentConnection != null ? currentConnection.gatt.getDevice().getAddress() : "Unknown";
                    if (onConnectTimeoutCallback != null) onConnectTimeoutCallback.onTimeout(address);
                    disconnectCurrent();
                }
            }
        }
    };
    /**
     * Set by setWriteTimeout. GattWriteCharOperation only checks it for null, to decide whether to
     * arm the write timeout again after an accepted write.
     */
    protected Runnable onWriteTimeoutCallback;
    /**
     * Ends a short search when its timeout expires. The caller's timeout callback gets that
     * search's ScanCallback, captured before stopShortBleSearch clears currentCallback, and
     * stopping also restarts the heartbeat scan. If the search already ended or the heartbeat scan
     * holds the scanner, it only logs whether the scanner is idle.
     */
    protected final Runnable cancelSearchTask = new Runnable() {public void run() {
        if(isShortBleSearching()) {
            Log.i(TAG, "Search timed out");
            ScanCallback callback = currentCallback;
            if(currentSearchTimeoutCallback != null) currentSearchTimeoutCallback.onTimeout(callback);
            stopShortBleSearch();
        } else {
            Log.i(TAG, "Scan timeout went off on a stopped search " +(currentCallback==null));
        }
    }};
    /**
     * FIFO of pending GATT work whose head is the operation in progress. A newly added operation
     * is started directly only when it is the sole entry; otherwise it waits until the entries
     * before it are removed.
     */
    private final Queue<GattOperation> operationQueue;
    /**
     * Main-looper handler for every timeout and for relaying GATT events, so connectGatt and the
     * caller's callbacks run on the main thread.
     */
    protected Handler handler;

    private static BleActionManager instance;
    private BluetoothLeScannerCompat bluetoothLeScanner;

    /**
     * Owner of the scanner: null when idle, heartbeatCallback during the heartbeat scan, and any
     * other callback during a short search.
     */
    private ScanCallback currentCallback;
    private OnSearchTimeout currentSearchTimeoutCallback;
    private BeaconScanCallback heartbeatCallback;

    public enum ConnectionResult {
        ALREADY_CONNECTED,
        ANOTHER_CONNECTED,
        QUEUED,
        BLE_FAILED,

    }

    /**
     * Creates the shared instance on first use and keeps the context from that first call;
     * contexts passed later are ignored.
     */
    public static BleActionManager getInstance(Context context) {
        if(instance == null)
            instance = new BleActionManager(context);
        return instance;
    }

    private BleActionManager (Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        operationQueue = new LinkedList<>();
        handler = new Handler(Looper.getMainLooper());
        bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
        heartbeatCallback = new BeaconScanCallback(context);
    }


    public static boolean isBleEnabled () {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
    /**
     * A true result from enable() means the adapter has begun turning on, not that it is already
     * on.
     */
    private boolean enableBle() {
        return BluetoothAdapter.getDefaultAdapter().enable();
    }


    public synchronized boolean isShortBleSearching() {
        return currentCallback != null && !(currentCallback instanceof BeaconScanCallback);
    }
    /**
     * Takes the scanner for a low-latency scan with no filters and pauses the heartbeat scan if it
     * holds the scanner. Returns false when Bluetooth can't be enabled or another short search is
     * running. The timeout callback runs after timeout ms unless stopShortBleSearch is called
     * first.
     */
    public synchronized boolean startShortBleSearch (ScanCallback callback, long timeout, OnSearchTimeout onTimeoutCallback) {
        if(!isBleEnabled()) {
            if (!enableBle()) {
                Log.i(TAG, "BLE couldn't be turned on for the scan");
                return false;
            }
        }
        // The heartbeat scan yields to the short search. Once it stops, currentCallback is null,
        // so the check below rejects only an active short search.
        if(currentCallback instanceof BeaconScanCallback) {
            Log.i(TAG, "Heartbeat search paused, searching ");
            stopHeartbeatScan();
        }
        if(currentCallback != null) {
            Log.i(TAG, "Can't start search for beacons, a search is already in progress");
            return false;
        }
        currentCallback = callback;
        currentSearchTimeoutCallback = onTimeoutCallback;
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setLegacy(true)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ArrayList<ScanFilter> filters = new ArrayList<>();
        bluetoothLeScanner.startScan(filters, settingsBuilder.build(), currentCallback);
        handler.postDelayed(cancelSearchTask, timeout);
        Log.i(TAG, "Started short BLE search: " +callback.getClass().getSimpleName());
        return true;
    }
    /**
     * Returns false when no short search is running, including while only the heartbeat scan runs.
     * Otherwise it removes the pending timeout so it can't fire during a later search, then
     * releases the scanner and hands it back to the heartbeat scan.
     */
    public synchronized boolean stopShortBleSearch() {
        if (!isShortBleSearching()) {
            Log.i(TAG, "Couldn't stop searching, no search in progress");
            return false;
        }
        handler.removeCallbacks(cancelSearchTask);
        currentSearchTimeoutCallback = null;
        bluetoothLeScanner.stopScan(currentCallback);
        currentCallback = null;
        Log.i(TAG, "Stopped searching");
        startHeartbeatScan();
        return true;
    }

    /**
     * When Bluetooth is off, this only requests enabling and registers a
     * HeartbeatBluetoothReceiver for adapter state changes, then returns without scanning. When
     * any scan already holds the scanner, it only logs.
     */
    public synchronized void startHeartbeatScan () {
        if(!isBleEnabled()) {
            if (enableBle()) {
                IntentFilter bluetoothTurnedOnFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.getApplicationContext().registerReceiver(new HeartbeatBluetoothReceiver(), bluetoothTurnedOnFilter);
            } else {
                Log.i(TAG, "BLE couldn't be turned on for the scan");
            }
            return;
        }
        if(currentCallback == null) {
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setLegacy(true);
            List<ScanFilter> filters = new ArrayList<>();
            // 0x4C is Apple's manufacturer id, used by iBeacon advertisements
            ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x4C, new byte[0]).build();
            filters.add(filter);
            HeartBeatScannerRestarter.scheduleSelf(context);
            currentCallback = heartbeatCallback;
            // An IllegalArgumentException from startScan is logged and ignored; currentCallback
            // stays set to the heartbeat callback, so stopHeartbeatScan can still release it.
            try {
                bluetoothLeScanner.startScan(filters, settingsBuilder.build(), currentCallback);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Inconsistent BLEManager state, should be fine after this", e);
            }
            Log.i(TAG, "Scanning resumed");
        } else {
            Log.e(TAG, "Scan already in progress, cant start HB scan!");
        }
    }
    /**
     * Releases whichever scan holds the scanner, not only the heartbeat scan, and unschedules the
     * restarter. The scanner is told to stop only when Bluetooth is on, but currentCallback is
     * cleared either way.
     */
    public synchronized void stopHeartbeatScan () {
        if(currentCallback != null) {
            if (isBleEnabled()) {
                bluetoothLeScanner.stopScan(currentCallback);
            }
            HeartBeatScannerRestarter.unscheduleSelf(context);
            currentCallback = null;
        } else {
            Log.e(TAG, "No HB scan already in progress!");
        }
    }


    /**
     * Refuses while a connection object exists, comparing addresses case-insensitively to tell
     * ALREADY_CONNECTED from ANOTHER_CONNECTED. Otherwise it queues a connect and returns QUEUED,
     * before the link exists. The context parameter shadows the field and is the one handed to
     * connectGatt.
     */
    public synchronized ConnectionResult connectToDevice (Context context, String address, BluetoothGattCallback callback) {
        if (!isBleEnabled()) {
            if (!enableBle()) {
                Log.i(TAG, "BLE couldn't be turned on for the scan");
                return ConnectionResult.BLE_FAILED;
            }
        }
        if(currentConnection != null) {
            if (currentConnection.gatt.getDevice().getAddress().equalsIgnoreCase(address)) {
                Log.i(TAG, "Cant connect, already connected to the same");
                return ConnectionResult.ALREADY_CONNECTED;
            } else {
                Log.i(TAG, "Cant connect, already connected to another");
                return ConnectionResult.ANOTHER_CONNECTED;
            }
        }
        Log.i(TAG, "Connecting...");
        // getRemoteDevice throws IllegalArgumentException for a malformed address, before anything
        // is queued.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        operationQueue.add(new GattConnectionOperation(this) {
            public void perform() {
                // currentConnection stays null until this post runs on the main thread, while the
                // connect timeout below is armed at once on the calling thread.
                handler.post(new Runnable() { public void run() {
                    currentConnection = new BleConnection(device.connectGatt(context, false, new WrapperGattCallback(callback)));
                }});
                handler.postDelayed(cancelConnectionTask, connectionTimeout);
            }
        });
        if(operationQueue.size() == 1)
            performNextOperation();
        return ConnectionResult.QUEUED;
    }
    /**
     * Becomes true as soon as the main-thread post has created currentConnection, which can be
     * before the link reports STATE_CONNECTED.
     */
    public synchronized boolean isConnected (String address) {
        if(currentConnection != null) {
            return currentConnection.gatt.getDevice().getAddress().equalsIgnoreCase(address);
        } else {
            return false;
        }
    }
    /**
     * Does nothing when no connection object exists. Otherwise it closes the link, then cancels
     * and removes queued operations from the head up to, not including, the first queued connect,
     * so writes meant for the old link never run. Example: [write, write, connect B] becomes
     * [connect B], and B's connect is performed.
     */
    public synchronized void disconnectCurrent() {
        if(currentConnection != null) {
            Log.i(TAG, "Disconnecting from current device");
            currentConnection.gatt.disconnect();
            currentConnection.gatt.close();
            currentConnection = null;
            Iterator<GattOperation> iter = operationQueue.iterator();
            while (iter.hasNext()) {
                GattOperation nOp = iter.next();
                if(nOp instanceof GattConnectionOperation) break;
                nOp.cancel();
                iter.remove();
            }
            if(operationQueue.size() > 0) performNextOperation();
        }
    }


    /**
     * Returns true once the write is queued, false when Bluetooth can't be enabled, and throws
     * IllegalStateException with no connection object. The GATT write result arrives later through
     * onResultCallback, and onDescriptorWrite advances the queue.
     */
    public synchronized boolean writeDescriptor (BluetoothGattDescriptor descriptor, byte[] data, GattOperation.OperationResult<Boolean> onResultCallback) {
        if(!isBleEnabled()) {
            if (!enableBle()) {
                Log.i(TAG, "BLE couldn't be turned on for the write");
                return false;
            }
        }
        if(currentConnection != null) {
            operationQueue.add(new GattWriteDescOperation(this, data, descriptor, onResultCallback) {
                public void perform() {
                    // Only onCharacteristicChanged removes this timeout, so a notification must
                    // follow within writeTimeout ms or the link is dropped.
                    super.perform();
                    handler.postDelayed(disconnectOnWriteTimeout, writeTimeout);
                }
            });
            if(operationQueue.size() == 1)
                performNextOperation();
            return true;
        } else {
            throw  new IllegalStateException("No connection established");
        }
    }
    /**
     * Same contract as writeDescriptor, for a characteristic; onCharacteristicWrite advances the
     * queue.
     */
    public synchronized boolean writeCharacteristic (BluetoothGattCharacteristic characteristic, byte[] data, GattOperation.OperationResult<Boolean> onResultCallback) {
        if(!isBleEnabled()) {
            if (!enableBle()) {
                Log.i(TAG, "BLE couldn't be turned on for the write");
                return false;
            }
        }
        if(currentConnection != null) {
            operationQueue.add(new GattWriteCharOperation(this, data, characteristic, onResultCallback) {
                public void perform() {
                    // GattWriteCharOperation may post the same Runnable again after an accepted
                    // write when onWriteTimeoutCallback is set.
                    super.perform();
                    handler.postDelayed(disconnectOnWriteTimeout, writeTimeout);
                }
            });
            if(operationQueue.size() == 1)
                performNextOperation();
            return true;
        } else {
            throw new IllegalStateException("No connection established");
        }
    }


    /**
     * Starts the head without removing it; a completion event or a timeout removes it later. Every
     * caller holds the lock and first checks that the queue is non-empty, since element() throws
     * NoSuchElementException on an empty queue.
     */
    private void performNextOperation() {
        GattOperation operation = operationQueue.element();
        if (operation != null) {
            Log.i(TAG, "Performing operation " + operation.toString());
            operation.perform();
        }

    }
    /**
     * Removes the head even when it is not the operation that completed; callers rely on the head
     * being the one in flight. Takes the lock, since GATT callbacks arrive on a binder thread.
     */
    private synchronized void onOperationComplete () {
        operationQueue.remove();
        if(operationQueue.size() > 0)
            performNextOperation();
    }

    /**
     * Holds the BluetoothGatt returned by connectGatt and the epoch-millisecond time it was
     * wrapped.
     */
    protected class BleConnection {
        public BleConnection(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.createdTimestamp = System.currentTimeMillis();
        }
        BluetoothGatt gatt;
        long createdTimestamp;
    }
    /**
     * Sits between the platform and the caller's callback. Events that finish a queued operation
     * update the manager's queue and timeouts first, on the binder thread, then each event is
     * re-posted to the caller's callback on the main thread.
     */
    private class WrapperGattCallback extends BluetoothGattCallback {
        public WrapperGattCallback(BluetoothGattCallback outerCallback) {
            this.outerCallback = outerCallback;
        }
        private BluetoothGattCallback outerCallback;


        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // A successful connect removes its timeout and lets the next queued operation start.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(cancelConnectionTask);
                onOperationComplete();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A connect still at the head has failed: it is dropped with its timeout, so it is
                // not performed again.
                synchronized (BleActionManager.this) {
                    if (operationQueue.peek() instanceof GattConnectionOperation) operationQueue.remove().cancel();
                }
                // Closes the link and cancels the writes queued before the next connect.
                disconnectCurrent();
            }
            // The caller sees the state change after the manager's own handling, on the main
            // thread.
            handler.post(new Runnable() {public void run() {
                outerCallback.onConnectionStateChange(gatt, status, newState);
            }});
        }
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onServicesDiscovered(gatt, status);
            }});
        }
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onCharacteristicRead(gatt, characteristic, status);
            }});
        }
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Ends the in-flight write before relaying, so the next queued operation starts
            // without waiting for the caller's handler.
            onOperationComplete();
            handler.post(new Runnable() {public void run() {
                outerCallback.onCharacteristicWrite(gatt, characteristic, status);
            }});
        }
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A notification from the device counts as the reply to the last write and disarms the
            // write timeout.
            handler.removeCallbacks(disconnectOnWriteTimeout);
            handler.post(new Runnable() {public void run() {
                outerCallback.onCharacteristicChanged(gatt, characteristic);
            }});
        }
        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onDescriptorRead(gatt, descriptor, status);
            }});
        }
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Ends the in-flight descriptor write before relaying, as with characteristic writes.
            onOperationComplete();
            handler.post(new Runnable() {public void run() {
                outerCallback.onDescriptorWrite(gatt, descriptor, status);
            }});
        }
        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onReliableWriteCompleted(gatt, status);
            }});
        }
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onReadRemoteRssi(gatt, rssi, status);
            }});
        }
        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            handler.post(new Runnable() {public void run() {
                outerCallback.onMtuChanged(gatt, mtu, status);
            }});
        }
    }



    /**
     * Receives the ScanCallback of the short search that timed out.
     */
    public interface OnSearchTimeout {
        void onTimeout(ScanCallback callback);
    }
    /**
     * Receives the device address, or "Unknown" when no connection object exists, after a connect
     * or write timeout.
     */
    public interface OnConnectTimeout {
        void onTimeout(String device);
    }


    /**
     * Applies to connects performed afterwards. A null callback silences timeout reports, since
     * both timeout tasks check it for null.
     */
    public synchronized void setConnectionTimeout (long connectionTimeout, OnConnectTimeout timeoutCallback) {
        this.connectionTimeout = connectionTimeout;
        this.onConnectTimeoutCallback = timeoutCallback;
    }
    public synchronized void  setWriteTimeout (long writeTimeout, Runnable timeoutCallback) {
        this.onWriteTimeoutCallback = timeoutCallback;
        this.writeTimeout = writeTimeout;
    }
    /**
     * heartbeatCallback is one instance reused by every heartbeat scan, so a registered listener
     * stays in place when a short search pauses the scan.
     */
    public synchronized void registerOnHeartbeatBeaconFound(BeaconScanCallback.OnHeartbeatFound callback) {
        heartbeatCallback.registerHeartbeatCallback(callback);
    }
    public synchronized void unregisterHeartbeatCallback() {
        heartbeatCallback.unregisterHeartbeatCallback();
    }

    public synchronized void setScanErrorCallback(BeaconScanCallback.ErrorCallback callback) {
        heartbeatCallback.setErrorCallback(callback);
    }
    public synchronized void removeScanErrorCallback() {
        heartbeatCallback.removeErrorCallback();
    }
}
