/*
 * Default handlers for connection, command-result and log events, where every method body only
 * logs a warning. A subclass overrides just the events it needs, and any event left unhandled
 * shows up in the log at warning level. Results arrive either as parsed types (AceActionResult,
 * AceConfiguration, AceInformation, AceStatus, Date, int, boolean) or as raw byte arrays for
 * actions and logs.
 */
package com.talrivel.addthingsservice.tunstall;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.talrivel.addthingsservice.tunstall.types.AceActionResult;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;
import com.talrivel.addthingsservice.tunstall.types.AceError;
import com.talrivel.addthingsservice.tunstall.types.AceInformation;
import com.talrivel.addthingsservice.tunstall.types.AceStatus;

import java.util.Date;

/**
 * The class is abstract but declares no abstract methods, so getting an instance needs a subclass,
 * even an empty anonymous one.
 */
public abstract class AceManagerCallback {
    private static final String TAG = AceManagerCallback.class.getSimpleName();
    
	public void onConnected ()
    {
        Log.w (TAG, "onConnected called.");
    }
    
	public void onAuthenticated()
    {
        Log.w (TAG, "onAuthenticated called");
    }
    
	public void onConnectionFailed (AceError error)
    {
        Log.w (TAG, "onConnectionFailed called.");
    }
    
	public void onDisconnected (int status)
    {
        Log.w (TAG, "onDisconnected called.");
    }
    
	public void onActionResponse (AceActionResult result)
    {
        Log.w (TAG, "onActionResponse called.");
    }

	/**
	 * This raw-byte overload is separate from the AceActionResult one, so overriding only one of
	 * them leaves the other at its logging default.
	 */
	public void onActionResponse(byte[] data) {
		Log.w(TAG, "onActionResponse called.");
	}
    
	public void onSetConfigurationResult (boolean status)
    {
        Log.w (TAG, "onSetConfigurationResult called.");
    }
    
	public void onGetConfigurationResponse (AceConfiguration config)
    {
        Log.w (TAG, "onGetConfigurationResponse called.");
    }
    
	public void onInfoResponse (AceInformation info)
    {
        Log.w (TAG, "onInfoResponse called.");
    }

	public void onStatusResponse(AceStatus info) {
		Log.w(TAG, "onStatusResponse called.");
	}
    
	public void onSetTimeResult (boolean success)
    {
        Log.w (TAG, "onSetTimeResult called.");
    }
    
	public void onGetTimeResponse (Date currentTime)
    {
        Log.w (TAG, "onGetTimeResponse called.");
    }
    
	public void onSetParameterResult (boolean success)
    {
        Log.w (TAG, "onSetParameterResult called.");
    }
    
	public void onGetParameterResponse (int value)
    {
        Log.w (TAG, "onGetParameterResponse called.");
    }
    
	public void onSystemLogResponse (byte[] data)
    {
        Log.w (TAG, "onSystemLogResponse called.");
    }
    
	public void onLockLogResponse (byte[] data)
    {
        Log.w (TAG, "onLockLogResponse called.");
    }

	/**
	 * The default ignores percent and only logs it.
	 */
	public void onLogProgress(int percent) {
		Log.w(TAG, "onLogProgress called.");
	}
    
	public void onClearBlacklistResult (boolean success)
    {
        Log.w (TAG, "onClearBlacklistResult called.");
    }
    
	public void onAddToBlacklistResult (boolean success)
    {
        Log.w (TAG, "onAddToBlacklistResult called.");
    }

	/**
	 * The default keeps no reference to either characteristic, so an implementation that needs
	 * them must store them itself.
	 */
	public void onCharsFound(BluetoothGattCharacteristic writeChar,
			BluetoothGattCharacteristic notifyChar) {
		Log.w(TAG, "Characteristics found");

	}

}
