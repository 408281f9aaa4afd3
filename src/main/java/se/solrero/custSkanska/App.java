package se.solrero.custSkanska;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.dialogs.NoLocPermDialog;
import com.talrivel.addthingsservice.javascript.JavaScriptCallback;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The activity hosting the web application. It loads the start page named in res/xml/config.xml,
 * registers the page's bridges and applies the settings the page stores in "appToolbox".
 */
public class App extends CordovaActivity {

	public static App mApp;
	public static App mGap;
	public static CordovaWebView globalView;
	public static boolean activeApp = false;
	public static int screenCounter = 0;
	public static boolean isScreenOn = false;
	public static long startupTime;

	private static final int REQUEST_LOCATION_PERMISSION = 9001;
	private static final int REQUEST_CAPTURE_BARCODE = 9002;

	public boolean isFocus = false;
	public boolean KioskMode = false;
	public String BarcodeCallback = "";
	public boolean isBluetoothDeviceRunning = false;

	private JavaScriptCallback javaScriptCallback;
	private String pendingMessage;

	/** Turns the screen back on after a screen-off while "appPowerButton" is set. */
	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (prefs().getBoolean("appPowerButton", false)) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeUp = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "App:PowerButton");
				wakeUp.acquire(1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = this;
		mGap = this;
		activeApp = true;
		startupTime = System.currentTimeMillis();
		RestartApp.rApp = new RestartApp();

		KioskMode = prefs().getBoolean("KioskMode", false);
		readLaunchExtras(getIntent());
		if (new AppPreference().getPreference("appFullscreen").equals("true")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		init();
		globalView = appView;
		WebView webView = (WebView) appView.getView();
		javaScriptCallback = new JavaScriptCallback(this, webView);
		webView.addJavascriptInterface(new NativeInterface(), "NativeInterface");
		webView.addJavascriptInterface(new ScreenTimeout(), "ScreenTimeout");
		webView.addJavascriptInterface(new NativeSocket(), "NativeSocket");
		webView.addJavascriptInterface(javaScriptCallback, "JavaScriptCallback");
		if (savedInstanceState == null || !prefs().getBoolean("UseNativeSaveState", false)
				|| webView.restoreState(savedInstanceState) == null) {
			loadUrl(launchUrl);
		}

		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		startService(new Intent(this, appToolboxService.class));

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
		}
	}

	private SharedPreferences prefs() {
		return getApplication().getSharedPreferences("appToolbox", 0);
	}

	/** The extras appToolboxService and SMSReceiver launch App with. */
	private void readLaunchExtras(Intent intent) {
		if (intent.getBooleanExtra("isKioskMode", false)) {
			KioskMode = true;
		}
		if (intent.getBooleanExtra("fromService", false)) {
			prefs().edit().putBoolean("fromService", false).commit();
		}
		if (intent.hasExtra("Message")) {
			pendingMessage = intent.getStringExtra("Message");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readLaunchExtras(intent);
		if (intent.hasExtra("Message")) {
			sendPendingMessage();
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageFinished".equals(id)) {
			sendPendingMessage();
		}
		return super.onMessage(id, data);
	}

	/** Hands an SMS command that started App to the page, as SMSReceiver does while App runs. */
	private void sendPendingMessage() {
		if (pendingMessage != null) {
			String message = pendingMessage;
			pendingMessage = null;
			SMSReceiver.isSMSsent = false;
			globalView.loadUrl("javascript:{try{appToolbox.Native.Callback.NativeCallback('SMS',\"" + message
					+ "\");}catch(errJavaCallback){}}");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		javaScriptCallback.onActivityStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		saveState();
		javaScriptCallback.onActivityStop();
		if (prefs().getBoolean("UseAppProtect", false)) {
			startService(new Intent(this, appToolboxService.class));
		}
	}

	@Override
	public void onDestroy() {
		activeApp = false;
		unregisterReceiver(screenOffReceiver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isFocus = hasFocus;
		saveState();
	}

	/** Keeps the preferences appToolboxService reads current. */
	private void saveState() {
		prefs().edit().putBoolean("isFocus", isFocus).putBoolean("KioskMode", KioskMode).commit();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (KioskMode || new AppPreference().getPreference("DisableHomeButton").equalsIgnoreCase("true")) {
			setOnTop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (prefs().getBoolean("UseNativeSaveState", false)) {
			((WebView) appView.getView()).saveState(outState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CAPTURE_BARCODE) {
			javaScriptCallback.onBarcodeCaptured(resultCode == RESULT_OK && intent != null
					? intent.getStringExtra(BarcodeCaptureActivity.BARCODE_EXTRA) : null);
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_LOCATION_PERMISSION
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			NoLocPermDialog.showNoLocationPermDialog(this);
		}
	}

	/** Sends the task to the back, behind the app the user was in. */
	public void goBack() {
		moveTaskToBack(true);
	}

	/** Brings App back to the front. */
	public void setOnTop() {
		Intent intent = new Intent(getApplicationContext(), App.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getApplicationContext().startActivity(intent);
	}

	public void setKioskPassword(String pin) {
		prefs().edit().putString("KioskPassword", pin).commit();
	}

	/**
	 * Stores a lock's fixed key, given as "MAC,HEX" (16 bytes in 32 hex digits), so the lock logs in
	 * with it.
	 *
	 * @return "OK" / "NOK"
	 */
	public String setHexKey(String macAndKey) {
		String[] parts = macAndKey.split(",");
		if (parts.length != 2 || !parts[1].trim().matches("[0-9a-fA-F]{32}")) {
			return "NOK";
		}
		String hex = parts[1].trim();
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		SharedPrefHelper.writeKey(this, parts[0].trim(), key);
		return "OK";
	}

	/**
	 * @return the newest last known position as "latitude,longitude", or "NOK" when there is none
	 *         or the location permission is missing
	 */
	public String getLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return "NOK";
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best == null ? "NOK" : best.getLatitude() + "," + best.getLongitude();
	}

	// SKELETON: the scanner routes below are compile placeholders, to be written for real (issue 7)
	public String existBarcode() { throw new UnsupportedOperationException(); }
	public void startBarcode(String context) { throw new UnsupportedOperationException(); }
	public void startBarcodeIntent(String context) { throw new UnsupportedOperationException(); }
	public boolean startBarcodeDevice(String device, String context) { throw new UnsupportedOperationException(); }
	public boolean startBluetoothDevice(String address, String name) { throw new UnsupportedOperationException(); }
	public boolean sendBluetoothDevice(String data) { throw new UnsupportedOperationException(); }
	public boolean stopBarcodeDevice() { throw new UnsupportedOperationException(); }
}
