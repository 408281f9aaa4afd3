/*
 * Adapts the lock-level callbacks to a StatelessController.OnEvent listener, turning connection
 * changes and failures into fixed control strings and lock replies into onResponse calls.
 * Subclasses must supply onAuthenticated, which is left abstract here, and override the config
 * hooks when they send configuration commands, because the defaults here only log.
 */
package com.talrivel.addthingsservice.bluetooth.tunstall;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.tunstall.types.AceError;

/**
 * Provides a default implementation of most methods in {@link OnTunstallChangeCallback} so
 * subclasses can override the ones they need.
 */
public abstract class DefaultTunstallChangeCallback implements OnTunstallChangeCallback {

    /**
     * Listener that receives every event this adapter forwards; it is set once by the constructor
     * and shared with subclasses.
     */
    protected StatelessController.OnEvent callback;

    public DefaultTunstallChangeCallback(StatelessController.OnEvent callback){
        this.callback = callback;
    }

    @Override
    public void onTXChange(String result, BluetoothGatt gatt){
        // Blank or whitespace-only results are ignored and the link stays open; any other text is
        // the lock's reply, so it is forwarded and the connection is ended.
        if(!result.trim().isEmpty()){
            // Declare success
            Log.i("TSTLChange", "Lock responded with: " + result);
            callback.onResponse(result);
            gatt.disconnect();
        }
    }

    @Override
    public void onCharsFound(BluetoothGattCharacteristic auth, BluetoothGattCharacteristic data, BluetoothGatt gatt) {
    }

    @Override
    public void onConnect(){
        callback.onControlResponse("CONNECTED");
    }

    @Override
    public void onConnectionFailed(AceError error) {
        // Only the two authentication errors are forwarded, each under its own name; any other
        // AceError value produces no event.
        switch(error){
            case AUTH_EXPIRED_KEY:
                callback.onControlResponse("AUTH_EXPIRED_KEY");
                break;
            case AUTH_INVALID_KEY:
                callback.onControlResponse("AUTH_INVALID_KEY");
                break;
        }
    }

    @Override
    public void onDisconnect(){
        callback.onControlResponse("DISCONNECTED");
    }

    @Override
    public void onWriteFailed(){
        // A failed write reaches the listener as the same string as a rejected key, so the
        // listener cannot tell the two apart.
        callback.onControlResponse("AUTH_INVALID_KEY");
    }

    @Override
    public void onConfigGet(int config, int value, BluetoothGattCharacteristic data, BluetoothGatt gatt) {
        // Both config defaults only log, so a subclass that sends configuration commands must
        // override them to act on the lock's reply.
        Log.w("DTCC", "Unhandled config set");
    }

    @Override
    public void onConfigSet(int config, int value, BluetoothGattCharacteristic data, BluetoothGatt gatt) {
        Log.w("DTCC", "Unhandled config set");
    }
}
