package se.solrero.custSkanska;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.dialogs.NoLocPermDialog;
import com.talrivel.addthingsservice.javascript.JavaScriptCallback;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity hosting the web application. It loads the start page named in res/xml/config.xml,
 * registers the page's bridges and applies the settings the page stores in "appToolbox".
 */
public class App extends CordovaActivity {

	public static App mApp;
	public static App mGap;
	public static CordovaWebView globalView;
	/**
	 * AlarmReceiver reads this to choose between starting App and calling the page directly.
	 */
	public static boolean activeApp = false;
	public static int screenCounter = 0;
	public static boolean isScreenOn = false;
	public static long startupTime;

	/**
	 * Distinct from the scan request codes, so onActivityResult can tell each result apart.
	 */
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
				// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock is held
				// for 1000 ms.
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

		// The stored value comes first; launch extras can only switch kiosk mode on, never off.
		KioskMode = prefs().getBoolean("KioskMode", false);
		readLaunchExtras(getIntent());
		// Only the exact string "true" enables fullscreen, unlike DisableHomeButton, which ignores
		// case.
		if (new AppPreference().getPreference("appFullscreen").equals("true")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// init creates appView, which globalView and the bridges below need.
		init();
		globalView = appView;
		WebView webView = (WebView) appView.getView();
		javaScriptCallback = new JavaScriptCallback(this, webView);
		webView.addJavascriptInterface(new NativeInterface(), "NativeInterface");
		webView.addJavascriptInterface(new ScreenTimeout(), "ScreenTimeout");
		webView.addJavascriptInterface(new NativeSocket(), "NativeSocket");
		webView.addJavascriptInterface(javaScriptCallback, "JavaScriptCallback");
		// The saved page is restored only when there is saved state, UseNativeSaveState is on and
		// the restore succeeds; otherwise the start page loads.
		if (savedInstanceState == null || !prefs().getBoolean("UseNativeSaveState", false)
				|| webView.restoreState(savedInstanceState) == null) {
			loadUrl(launchUrl);
		}

		// Unregistered in onDestroy.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		startService(new Intent(this, appToolboxService.class));

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
		}
	}

	private SharedPreferences prefs() {
		return getApplication().getSharedPreferences("appToolbox", MODE_PRIVATE);
	}

	/** The extras appToolboxService and SMSReceiver launch App with. */
	private void readLaunchExtras(Intent intent) {
		if (intent.getBooleanExtra("isKioskMode", false)) {
			KioskMode = true;
		}
		if (intent.getBooleanExtra("fromService", false)) {
			prefs().edit().putBoolean("fromService", false).commit();
			// isFrontApp defaults to true, so only an explicit false sends App to the back.
			if (!intent.getBooleanExtra("isFrontApp", true)) {
				goBack();
			}
		}
		if (intent.hasExtra("Message")) {
			// Kept until the page has loaded; a newer message replaces one not yet sent.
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
		// The first point at which the page can receive the callback.
		if ("onPageFinished".equals(id)) {
			sendPendingMessage();
		}
		return super.onMessage(id, data);
	}

	/** Hands an SMS command that started App to the page, as SMSReceiver does while App runs. */
	private void sendPendingMessage() {
		if (pendingMessage != null) {
			String message = pendingMessage;
			// Cleared before sending so a later onPageFinished does not deliver it again.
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
		// Saved on stop and on focus change so appToolboxService reads current values.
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
		// Closing the socket also ends the device's reader thread.
		stopBarcodeDevice();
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
		// commit is synchronous, so the values are stored by the time the service reads them.
		prefs().edit().putBoolean("isFocus", isFocus).putBoolean("KioskMode", KioskMode).commit();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onUserLeaveHint runs when the user presses Home; in kiosk mode App returns to the front.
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
			// The page gets null when the scan was canceled or returned no intent.
			javaScriptCallback.onBarcodeCaptured(resultCode == RESULT_OK && intent != null
					? intent.getStringExtra(BarcodeCaptureActivity.BARCODE_EXTRA) : null);
			return;
		}
		if (requestCode == REQUEST_SCAN_CAMERA || requestCode == REQUEST_SCAN_INTENT) {
			// The scanner app returns its value in "SCAN_RESULT"; the camera activity uses
			// BARCODE_EXTRA.
			String extra = requestCode == REQUEST_SCAN_CAMERA ? BarcodeCaptureActivity.BARCODE_EXTRA : "SCAN_RESULT";
			sendBarcode(resultCode == RESULT_OK && intent != null ? intent.getStringExtra(extra) : null, scanContext);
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
		// REORDER_TO_FRONT raises the existing App instead of creating one; NEW_TASK is required
		// when starting from the application context.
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
		// E.g. "AA:BB:CC:DD:EE:FF,00112233445566778899aabbccddeeff". A missing key or any extra
		// comma gives a count other than 2, and "NOK".
		String[] parts = macAndKey.split(",");
		if (parts.length != 2 || !parts[1].trim().matches("[0-9a-fA-F]{32}")) {
			return "NOK";
		}
		String hex = parts[1].trim();
		byte[] key = new byte[16];
		// Each pair of hex digits is one byte: "ff" parses to 255 and is stored as (byte) -1. The
		// regex has ensured the digits parse.
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Stored under the upper-case MAC, so both cases name the same lock; the MAC itself is not
		// checked.
		SharedPrefHelper.writeKey(this, parts[0].trim().toUpperCase(Locale.ROOT), key);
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
		// Only enabled providers are asked; the newest fix wins, whatever its accuracy.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		// Doubles are concatenated with Double.toString, so the decimal point is "." in every
		// locale.
		return best == null ? "NOK" : best.getLatitude() + "," + best.getLongitude();
	}

	// The scanner routes: the camera (BarcodeCaptureActivity), an installed scanner app (its scan intent)
	// or a Bluetooth scanner / serial device over RFCOMM. Each result goes to the page's NativeCallback
	// channel BarcodeCallback (set with setBluetoothDeviceCallback), else 'Barcode'.
	private static final int REQUEST_SCAN_CAMERA = 9003;
	private static final int REQUEST_SCAN_INTENT = 9004;
	private static final String SCAN_INTENT = "com.google.zxing.client.android.SCAN";
	/**
	 * The standard Serial Port Profile UUID.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private String scanContext;
	private BluetoothSocket deviceSocket;

	/**
	 * @return what a scan would use for the stored device type: "Camera", the scanner app's activity
	 *         or the Bluetooth scanner's address; null when there is none
	 */
	public String existBarcode() {
		// "Camera" when nothing is stored; any value other than camera, intent or none is taken as
		// a Bluetooth address.
		String device = prefs().getString("BarcodeDevice", "Camera");
		if (device.equalsIgnoreCase("camera")) {
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? "Camera" : null;
		}
		// "none" also looks for an installed scanner app.
		if (device.equalsIgnoreCase("intent") || device.equalsIgnoreCase("none")) {
			ResolveInfo scanner = getPackageManager().resolveActivity(new Intent(SCAN_INTENT), 0);
			return scanner == null ? null : scanner.activityInfo.name;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String address = device.toUpperCase(Locale.ROOT);
		return adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address)
				? address : null;
	}

	/** Scans with the camera; the result goes to the page with context. */
	public void startBarcode(String context) {
		scanContext = context;
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		intent.putExtra("AutoFocus", true);
		intent.putExtra("UseFlash", false);
		// The result arrives in onActivityResult; a new scan before then overwrites scanContext.
		startActivityForResult(intent, REQUEST_SCAN_CAMERA);
	}

	/** Scans with an installed scanner app; without one the page gets an empty result at once. */
	public void startBarcodeIntent(String context) {
		scanContext = context;
		try {
			startActivityForResult(new Intent(SCAN_INTENT), REQUEST_SCAN_INTENT);
		} catch (ActivityNotFoundException e) {
			// Thrown when no installed app handles the scan action.
			sendBarcode(null, context);
		}
	}

	/** Connects the Bluetooth scanner at address device; each scan it sends goes to the page with context. */
	public boolean startBarcodeDevice(String device, String context) {
		return startBluetoothDevice(device, context);
	}

	/** Connects a Bluetooth serial device; each line it sends goes to the page with context (its name). */
	public synchronized boolean startBluetoothDevice(String address, final String context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Normalized because checkBluetoothAddress accepts upper-case hex digits only.
		address = address.trim().toUpperCase(Locale.ROOT);
		if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// Only one device is connected at a time; the previous one is closed first.
		stopBarcodeDevice();
		BluetoothSocket socket = null;
		try {
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			// Discovery slows a connection down, so it is stopped before connect.
			adapter.cancelDiscovery();
			// connect blocks until it connects or fails, while this method holds the lock.
			socket.connect();
		} catch (IOException e) {
			closeQuietly(socket);
			return false;
		}
		final BluetoothSocket connected = socket;
		deviceSocket = connected;
		isBluetoothDeviceRunning = true;
		// readLine blocks, so reading runs on its own thread.
		new Thread(() -> readDevice(connected, context), "BluetoothDevice " + address).start();
		return true;
	}

	/** Hands each line the device sends to the page, until the connection closes. */
	private void readDevice(BluetoothSocket socket, String context) {
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Lines end at \n, \r or \r\n; empty lines are skipped.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.isEmpty()) {
					sendBarcode(line, context);
				}
			}
		} catch (IOException e) {
			// closed by stopBarcodeDevice or lost
		}
		synchronized (this) {
			// The state is cleared only if this socket is still current; a connection made in the
			// meantime is left alone.
			if (deviceSocket == socket) {
				deviceSocket = null;
				isBluetoothDeviceRunning = false;
				closeQuietly(socket);
			}
		}
	}

	/** Writes data to the connected device; false when none is connected or the write fails. */
	public synchronized boolean sendBluetoothDevice(String data) {
		if (deviceSocket == null) {
			return false;
		}
		try {
			OutputStream out = deviceSocket.getOutputStream();
			// No line terminator is added; the caller includes any it needs.
			out.write(data.getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Disconnects the device; false when none was connected or closing failed. */
	public synchronized boolean stopBarcodeDevice() {
		BluetoothSocket socket = deviceSocket;
		// Cleared before closing, so the reader thread sees a different socket and leaves the
		// state alone.
		deviceSocket = null;
		isBluetoothDeviceRunning = false;
		if (socket == null) {
			return false;
		}
		try {
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void closeQuietly(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** Sends a scan (null when nothing was scanned) and its context to the page. */
	private void sendBarcode(String value, String context) {
		JsonObject result = new JsonObject();
		// Nothing scanned gives captured false and barcode null.
		result.addProperty("captured", value != null);
		result.addProperty("barcode", value);
		result.addProperty("context", context);
		// An unset or empty BarcodeCallback falls back to 'Barcode'.
		String channel = BarcodeCallback == null || BarcodeCallback.isEmpty() ? "Barcode" : BarcodeCallback;
		// Both values go into single-quoted JavaScript literals, so both are escaped; the page
		// gets the JSON as a string.
		final String call = "javascript:{try{appToolbox.Native.Callback.NativeCallback('"
				+ NativeSocket.escapeJavaScript(channel) + "','" + NativeSocket.escapeJavaScript(result.toString())
				+ "');}catch(errJavaCallback){}}";
		// readDevice calls this from its own thread, and loadUrl must run on the UI thread.
		runOnUiThread(() -> globalView.loadUrl(call));
	}
}
