/*
 * Gives a page in a WebView access to native features: script calls nativeCommand with a command
 * name and one parameter string and gets a string back, usually "OK" or "NOK", or "" when no
 * branch matches. Most commands hand off to a helper object built for that one call, or to the
 * shared application object App.mApp. Several commands write the private "appToolbox"
 * SharedPreferences, which other commands read back; for example, startBarcode uses the stored
 * barcode device to choose a scanner. Viewing a PDF downloads the file on a worker thread and then
 * returns to the UI thread to open it.
 */
package se.solrero.custSkanska;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NativeInterface {
	/**
	 * Methods marked this way are called by the WebView on a background thread, not the UI thread,
	 * so branches that touch UI go through App.mApp.
	 */
	@JavascriptInterface

	public String nativeCommand(String Command,String Parameters) {
		// params is filled only when Parameters contains a comma. A command that indexes params
		// with a single value, or with none, throws ArrayIndexOutOfBoundsException out of this
		// method. For example, "a.txt,dest" splits into ["a.txt", "dest"] for UpLoadBase64File,
		// and split drops trailing empty pieces, so "a,b," also gives two entries.
		String[] params = {};

		if (Parameters.indexOf(',') != -1) {
			params = Parameters.split(",");
		}

		// Commands up to setBluetoothDeviceCallback are matched case-sensitively; from
		// installKiosk onward, matching ignores case.
		if (Command.equals("ShowKeyBoard")) {
			return showKeyBoard();
		} else if (Command.equals("HideKeyBoard")) {
			return hideKeyBoard();
		} else if (Command.equals("AutoUpdate")) {
			return autoUpdate(Parameters);
		} else if (Command.equals("ScheduleReplicate")) {
			// Needs five comma-separated values in the order year, month, date, hour, minute.
			return schedule(params[0], params[1], params[2], params[3], params[4]);
		} else if (Command.equals("ScheduleReplicateStatus")) {
			return scheduleReplicateStatus();
		} else if (Command.equals("cancelReplicateSchedule")) {
			return cancelReplicateSchedule();
		} else if (Command.equals("UpLoadBase64File")) {
			return upLoadBase64File(params[0], params[1]);
		} else if (Command.equals("SetAutoStartup")) {
			return setAutoStartup();
		} else if (Command.equals("CancelAutoStartup")) {
			return cancelAutoStartup();
		} else if (Command.equals("AutoStartupStatus")) {
			return autoStartupStatus();
		} else if (Command.equals("NativeVersion")) {
			return nativeVersion();
		} else if (Command.equals("Quit")) {
			return quit();
		}else if (Command.equals("noQuit")) {
			return noQuit();
		} else if (Command.equals("ToastNotification")) {
			return showNotification(Parameters);
		} else if (Command.equals("NetworkConnectivityStatus")) {
			return networkConnectivityStatus();
		} else if (Command.equals("DevicebootupTime")) {
			return bootupTime();
		} else if (Command.equals("AppStartupTime")) {
			return appStartupTime();
		} else if (Command.equals("GC")) {
			return gc();
		} else if (Command.equals("PowerConnectionStatus")) {
			return powerConnectionStatus();
		} else if (Command.equals("RestartApp")) {
			return restartApp();
		} else if (Command.equals("SetRestartAppDaily")) {
			return setRestartAppDaily(params[0], params[1]);
		} else if (Command.equals("SetRestartAppHourly")) {
			// Expects "interval,title,description"; a comma inside the title or description shifts
			// the later fields, and any extra pieces are dropped.
			return setRestartAppHourly(params[0], params[1], params[2]);
		} else if (Command.equals("RestartAppStatus")) {
			return restartAppStatus();
		} else if (Command.equals("CancelRestartApp")) {
			return cancelRestartApp();
		} else if (Command.equals("DisableHomeButton")) {
			return homeButtonHandler(Parameters);
		} else if (Command.equals("Print")) {
			return startPrint(Parameters);
		} else if (Command.equals("getPrinters")) {
			return getPrinters(Parameters);
		} else if (Command.equals("pairPrinter")) {
			return pairPrinter(params[0], params[1]);
		} else if (Command.equals("existBarcode")) {
			return existBarcode(Parameters);
		} else if (Command.equals("startBarcode")) {
			return startBarcode(Parameters);
		} else if (Command.equals("startBarcodeCamera")) {
			return startBarcodeCamera(Parameters);
		} else if (Command.equals("stopBarcode")) {
			return stopBarcode();
		} else if (Command.equals("setBarcode")) {
			try {
				// The value saved here is what startBarcode reads to pick the camera, an intent or
				// a named device. commit writes synchronously, and any exception turns the result
				// into "NOK".
				SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("BarcodeDevice", Parameters);
				edit.commit();
			} catch (Exception e) {
				return "NOK";
			}
			return "OK";
		} else if (Command.equals("setBarcodeName")) {
			try {
				SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("BarcodeDeviceName", Parameters);
				edit.commit();
			} catch (Exception e) {
				return "NOK";
			}
			return "OK";
		} else if (Command.equals("getBarcode")) {
			try {
				SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				// Returns "Camera" when nothing has been stored yet, the same default that
				// startBarcode falls back to.
				return prefs.getString("BarcodeDevice", "Camera");
			} catch (Exception e) {
				return "none";
			}
		} else if (Command.equals("getBarcodeName")) {
			try {
				SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				return prefs.getString("BarcodeDeviceName", "Camera");
			} catch (Exception e) {
				return "none";
			}
		} else if (Command.equals("startBluetoothDevice")) {
			try {
				return startBluetoothDevice(params[0], params[1]);
			} catch (Exception e) {
				return "NOK";
			}
		} else if (Command.equals("sendBluetoothDevice")) {
			try {
				return sendBluetoothDevice(Parameters);
			} catch (Exception e) {
				return "NOK";
			}
		} else if (Command.equals("stopBluetoothDevice")) {
			boolean isRunning = true;
			try {
				// The result mirrors the boolean from stopBarcodeDevice: true gives "OK" and false
				// gives "NOK".
				isRunning = App.mApp.stopBarcodeDevice();
			} catch (Exception e) {
				return "NOK";
			}
			if (isRunning) {
				return "OK";
			} else {
				return "NOK";
			}
		} else if (Command.equals("isBluetoothDeviceRunning")) {
			boolean isRunning = true;
			try {
				isRunning = App.mApp.isBluetoothDeviceRunning;
			} catch (Exception e) {
				return "NOK";
			}
			if (isRunning) {
				return "OK";
			} else {
				return "NOK";
			}
		} else if (Command.equals("getBluetoothDeviceCallback")) {
			try {
				// Returns whatever setBluetoothDeviceCallback last stored; that value lives only
				// in memory on App.mApp, not in preferences.
				return App.mApp.BarcodeCallback;
			} catch (Exception e) {
				return "NOK";
			}
		} else if (Command.equals("setBluetoothDeviceCallback")) {
			try {
				App.mApp.BarcodeCallback = Parameters;
			} catch (Exception e) {
				return "NOK";
			}
			return "OK";
		} else if (Command.equalsIgnoreCase("installKiosk")) {
			return installKiosk(Parameters);
		} else if (Command.equalsIgnoreCase("setKioskPassword")) {
			return setKioskPassword(Parameters);
		} else if (Command.equalsIgnoreCase("KioskMode")) {
			// Any value other than "true", in any letter case, turns kiosk mode off.
			if (Parameters.equalsIgnoreCase("true"))
				App.mApp.KioskMode = true;
			else
				App.mApp.KioskMode = false;
			return "OK";
		} else if (Command.equalsIgnoreCase("KioskVersion")) {
			// If the read throws, control leaves this branch and reaches the final empty-string
			// return, the same result as an unset version.
			try {
				SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				return prefs.getString("KioskVersion", "");
			} catch (Exception e) {

			}
		} else if (Command.equalsIgnoreCase("installApp")) {
			return installApp(Parameters);
		} else if (Command.equalsIgnoreCase("Fullscreen")) {
			return Fullscreen(Parameters);
		} else if (Command.equalsIgnoreCase("PowerButton")) {
			return PowerButton(Parameters);
		} else if (Command.equalsIgnoreCase("SendAppToBack")) {
			App.mApp.goBack();
			return "OK";
		} else if (Command.equalsIgnoreCase("isAppInFront")) {
			if (App.mApp.isFocus)
				return "true";
			else
				return "false";
		}  else if (Command.equalsIgnoreCase("UseAppProtect")) {

			// Stored as a boolean; as with KioskMode, any text other than "true" stores false.
			SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			if (Parameters.equalsIgnoreCase("true")) {
				edit.putBoolean("UseAppProtect", true);
				edit.commit();
			} else {

				edit.putBoolean("UseAppProtect", false);
				edit.commit();
			}
			return "OK";
		} else if (Command.equalsIgnoreCase("UseNativeSaveState")) {

			SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			if (Parameters.equalsIgnoreCase("true")) {
				edit.putBoolean("UseNativeSaveState", true);
				edit.commit();
			} else {

				edit.putBoolean("UseNativeSaveState", false);
				edit.commit();
			}
			return "OK";
		} else if (Command.equalsIgnoreCase("BringAppToFront")) {

			App.mApp.setOnTop();
			return "OK";
		} else if (Command.equalsIgnoreCase("intentUrl")) {
			// Parameters is parsed into a URI as is; if no installed app handles it, startActivity
			// throws ActivityNotFoundException out of this method.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Parameters));
			App.mApp.startActivity(browserIntent);
			return "OK";
		} else if (Command.equalsIgnoreCase("googleNavigate")) {
			// Parameters is appended to the navigation query without any encoding.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Parameters));
			App.mApp.startActivity(browserIntent);
			return "OK";
		} else if (Command.equalsIgnoreCase("viewPdf")) {
			// Returns "OK" at once, because the download and the viewer launch happen later on
			// their own thread. A failed download is never reported back to the page.
			downloadAndOpenPDF(Parameters);
			return "OK";
		} else if (Command.equalsIgnoreCase("viewPdf")) {
			downloadAndOpenPDF(Parameters);
			return "OK";
		} else if (Command.equalsIgnoreCase("setHexKey")) {
			return App.mApp.setHexKey(Parameters);
		} else if (Command.equalsIgnoreCase("getLocation")) {
			return App.mApp.getLocation();
		}
		// Reached for unknown commands, and for KioskVersion when its preference read throws.
		return "";
	}

	/**
	 * Opens a local PDF in any installed viewer. When none is registered, the
	 * ActivityNotFoundException leads to a dialog offering a store listing. It builds a dialog, so
	 * it must run on the UI thread, which downloadAndOpenPDF arranges.
	 */
	private void viewPdf(Uri path) {

		Intent intent = new Intent(Intent.ACTION_VIEW, path);

		// Set the Intent's data to the real file's URI
		intent.setDataAndType(path, "application/pdf");
		// setFlags replaces any flags already on the intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			App.mApp.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Let the user know they need a PDF viewer
			AlertDialog.Builder dialog = new AlertDialog.Builder(App.mApp);
			dialog.setTitle("No Application Found");
			dialog.setMessage("Download one from Android Market?");
			dialog.setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
					App.mApp.startActivity(marketIntent);
				}
			});
			// A null listener lets the button just dismiss the dialog.
			dialog.setNegativeButton("No, Thanks", null);
			dialog.create().show();
		}
	}

	/**
	 * Shows an indeterminate progress dialog while the file downloads; the dialog closes whether
	 * or not the download worked.
	 */
	void downloadAndOpenPDF(final String urlfile) {
		final ProgressDialog myPd_ring = ProgressDialog.show(App.mApp, "V\ufffdnta",
				"H\ufffdmtar pdf p\ufffd servern...", true);
		// The download runs on a new thread because Android does not allow network calls on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File pdfFile = downloadFile(urlfile);
				myPd_ring.dismiss();
				// A failed download ends the work here, so nothing is shown.
				if (pdfFile == null) {
					return;
				}
				final Uri path = Uri.fromFile(pdfFile);
				// viewPdf asks for a PDF viewer when there is none, with a dialog, so on the UI thread
				App.mApp.runOnUiThread(new Runnable() {
					public void run() {
						viewPdf(path);
					}
				});
			}
		}).start();
	}

	/**
	 * Fetches urlText with a GET and saves the body as view.pdf in the external storage root,
	 * returning that File. Every call uses the same name, so each download replaces the last one.
	 * It returns null on a non-200 status or on any exception.
	 */
	File downloadFile(String urlText) {
		File f = null;
		try {
			URL url = new URL(urlText);
			// toURI rejects some text that URL accepts, such as an unencoded space; that
			// URISyntaxException reaches the generic catch and yields null.
			HttpGet get = new HttpGet(url.toURI());

			HttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(get);
			// Any status other than 200, including other 2xx codes, returns null before the file
			// is touched.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			HttpEntity responseEntity = response.getEntity();

			// BufferedHttpEntity holds the body in memory when the wrapped entity is not
			// repeatable.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(responseEntity);

			File sd = Environment.getExternalStorageDirectory();
			f = new File(sd, "view.pdf");
			try {
				// Deletion clears the previous download; a failed delete is ignored, since opening
				// the output stream below truncates the file anyway.
				if (f != null)
					f.delete();

			} catch (Exception e) {
			}

			// try-with-resources closes both streams even if copying fails; the copy moves 1024
			// bytes at a time until read returns -1. After a failed copy the partial file stays on
			// disk, but null is returned.
			try (FileOutputStream fileOutput = new FileOutputStream(f);
					InputStream inputStream = bufHttpEntity.getContent()) {
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer)) != -1) {
					fileOutput.write(buffer, 0, bufferLength);
				}
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return f;
	}

	/**
	 * Each wrapper below makes a new helper object for a single call, so this class keeps no
	 * helper from one command to the next.
	 */
	private String showKeyBoard() {
		KeyBoard objKeyBoard = new KeyBoard();
		return objKeyBoard.showKeyBoard();
	}

	private String hideKeyBoard() {
		KeyBoard objKeyBoard = new KeyBoard();
		return objKeyBoard.hideKeyBoard();
	}

	private String autoUpdate(String packageInfo) {
		NativeUpdate objNativeUpdate = new NativeUpdate();
		return objNativeUpdate.autoUpdate(packageInfo);
	}

	private String schedule(String year, String month, String date, String hour,
			String minute) {
		ScheduleReplicate objScheduleReplicate = new ScheduleReplicate();
		return objScheduleReplicate
				.schedule(year, month, date, hour, minute);
	}

	private String scheduleReplicateStatus() {
		ScheduleReplicate objScheduleReplicate = new ScheduleReplicate();
		return objScheduleReplicate.scheduleReplicateStatus();
	}

	private String cancelReplicateSchedule() {
		ScheduleReplicate objScheduleReplicate = new ScheduleReplicate();
		return objScheduleReplicate.cancelReplicateSchedule();
	}

	private String upLoadBase64File(String filePath, String destinationUrl) {
		FileUpload objFileUpload = new FileUpload();
		return objFileUpload.upLoadBase64File(filePath, destinationUrl);
	}

	private String setAutoStartup() {
		AutoStartup objAutoStartup = new AutoStartup();
		return objAutoStartup.setAutoStartup();
	}

	private String cancelAutoStartup() {
		AutoStartup objAutoStartup = new AutoStartup();
		return objAutoStartup.cancelAutoStartup();
	}

	private String autoStartupStatus() {
		AutoStartup objAutoStartup = new AutoStartup();
		return objAutoStartup.autoStartupStatus();
	}

	private String nativeVersion() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.nativeVersion();
	}

	private String quit() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.quit();
	}

	private String noQuit() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.noQuit();
	}

	private String showNotification(String message) {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.ShowNotification(message);
	}

	private String networkConnectivityStatus() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.networkConnectivityStatus();
	}

	private String bootupTime() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.bootupTime();
	}

	private String appStartupTime() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.appStartupTime();
	}

	private String gc() {
		AppToolbox objAppToolbox = new AppToolbox();
		return objAppToolbox.gc();
	}

	private String powerConnectionStatus() {
		PowerConnection objPowerConnection = new PowerConnection();
		return objPowerConnection.powerConnectionStatus();
	}

	private String restartApp() {
		RestartApp objRestartApp = new RestartApp();
		return objRestartApp.restartApp();
	}

	private String setRestartAppDaily(String hourOfDay, String minute) {
		RestartApp objRestartApp = new RestartApp();
		return objRestartApp.setRestartAppDaily(hourOfDay, minute);
	}

	private String setRestartAppHourly(String interval, String notificationTitle,
			String notificationDescription) {
		RestartApp objRestartApp = new RestartApp();
		return objRestartApp.setRestartAppHourly(interval, notificationTitle, notificationDescription);
	}

	private String restartAppStatus() {
		RestartApp objRestartApp = new RestartApp();
		return objRestartApp.restartAppStatus();
	}

	private String cancelRestartApp() {
		RestartApp objRestartApp = new RestartApp();
		return objRestartApp.cancelRestartApp();
	}

	/**
	 * Stores the raw parameter text, not a boolean, under DisableHomeButton; the result is "OK"
	 * only if AppPreference does not throw.
	 */
	private String homeButtonHandler(String event) {
		String result = "NOK";
		try {
			new AppPreference().setPreference("DisableHomeButton", event);
			result = "OK";
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * printContent holds up to four fields separated by "<item>": printer URL, print context,
	 * timeout in milliseconds, and HTML.
	 */
	private String startPrint(String printContent) {
		String result = "NOK: WRONG PARAMETER";
		try {
			// Any field the split leaves out keeps its default: an empty string, or 2000 ms for
			// the timeout.
			String printerUrl = "", printContext = "", html = "", printTimeOut = "2000";
			// For example, "p<item>ctx<item>5000<item>body" gives printerUrl "p", printContext
			// "ctx", a 5000 ms timeout and html "body".
			String[] args = printContent.split("<item>");
			try {
				printerUrl = (args[0] == null) ? "" : args[0];
			} catch (Exception e) {
				printerUrl = "";
				printContext = "";
			}
			// Fields are read in order, and the first missing index throws and ends this block. So
			// "p<item>ctx" keeps the 2000 ms timeout and an empty html.
			try {
				printContext = (args[1] == null) ? "" : args[1];
				printTimeOut = (args[2] == null) ? "2000" : args[2];
				html = (args[3] == null) ? "" : args[3];
			} catch (Exception e) {
			}
			Printer m_Printer = new Printer();
			// A timeout that is not a whole number makes parseLong throw; the catch below then
			// leaves "NOK: WRONG PARAMETER", and so does any exception from Print.
			result = m_Printer.Print(printerUrl, printContext, Long.parseLong(printTimeOut), html);
			m_Printer = null;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The printer list text comes from Printer unchanged; "NOK: ERROR CREATE" remains only if
	 * creating or querying the printer throws.
	 */
	private String getPrinters(String printerUrl) {
		String result = "NOK: ERROR CREATE";
		try {
			Printer m_Printer = new Printer();
			result = m_Printer.getPrinters(printerUrl);
			m_Printer = null;
		} catch (Exception e) {
		}
		return result;
	}

	private String pairPrinter(String printerUrl, String macAddress) {
		String result = "NOK: ERROR pairPrinter";
		try {
			Printer m_Printer = new Printer();
			// Both a false result and an exception leave the error text in place.
			if (m_Printer.pair(printerUrl, macAddress)) {
				result = "OK: pairPrinter";
			}
			m_Printer = null;
		} catch (Exception e) {
		}
		return result;
	}

	private String existBarcode(String context) {
		String result = "OK";
		// Only a null from App.mApp.existBarcode gives "NOK".
		if (App.mApp.existBarcode() == null) {
			result = "NOK";
		}

		return result;
	}

	private String startBarcode(String context) {
		String result = "OK";
		SharedPreferences prefs = App.mApp.getApplication().getSharedPreferences(
				"appToolbox", 0);
		String devicetype = prefs.getString("BarcodeDevice", "Camera");
		// The stored device type is compared ignoring case: "camera" starts the camera scanner,
		// while "none" and "intent" both start the intent scanner.
		if (devicetype.equalsIgnoreCase("camera")) {
			App.mApp.startBarcode(context);
		} else if (devicetype.equalsIgnoreCase("none")) {
			App.mApp.startBarcodeIntent(context);
		} else if (devicetype.equalsIgnoreCase("intent")) {
			App.mApp.startBarcodeIntent(context);
		} else {
			// Any other stored value is treated as a device identifier for startBarcodeDevice.
			// Only this path can return "NOK"; the camera and intent paths always return "OK".
			if (App.mApp.startBarcodeDevice(devicetype, context)) {
				result = "OK";
			} else {
				result = "NOK";
			}

		}
		return result;
	}

	/**
	 * Starts the camera scanner no matter what BarcodeDevice holds, and always reports "OK".
	 */
	private String startBarcodeCamera(String context) {
		String result = "OK";

		App.mApp.startBarcode(context);

		return result;
	}

	private String stopBarcode() {
		String result = "OK";
		// The boolean from stopBarcodeDevice is ignored here, unlike in the stopBluetoothDevice
		// command.
		App.mApp.stopBarcodeDevice();
		return result;
	}

	private String startBluetoothDevice(String deviceBluetoothAddress, String deviceName) {
		String result = "NOK";
		try {
			if (App.mApp.startBluetoothDevice(deviceBluetoothAddress, deviceName)) {
				result = "OK";
			}
		} catch (Exception e) {
		}

		return result;
	}

	private String sendBluetoothDevice(String humanData) {
		String result = "NOK";
		try {
			if (App.mApp.sendBluetoothDevice(humanData)) {
				result = "OK";
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Installs from the KioskUrl preference, or from a built-in default URL when that preference
	 * is empty. Only ActivityNotFoundException turns the result into "NOK"; other exceptions leave
	 * this method.
	 */
	private String installKiosk(String path) {
		String result = "OK";
		try {
			NativeUpdate objNativeUpdate = new NativeUpdate();
			String kioskUrl = new AppPreference().getPreference("KioskUrl");
			objNativeUpdate.autoUpdate(kioskUrl.isEmpty() ? "http://203.0.113.10/appToolbox/install/appToolboxKiosk.apk" : kioskUrl);
		} catch (ActivityNotFoundException e) {

			result = "NOK";
		}
		return result;
	}

	/**
	 * Always returns "OK"; nothing here checks what setKioskPassword does with the pin.
	 */
	private String setKioskPassword(String pin) {
		String result = "OK";
		App.mApp.setKioskPassword(pin);
		return result;
	}

	/**
	 * Hands the path straight to the same updater that the AutoUpdate command uses; only
	 * ActivityNotFoundException gives "NOK".
	 */
	private String installApp(String path) {
		String result = "OK";
		try {
			NativeUpdate objNativeUpdate = new NativeUpdate();
			objNativeUpdate.autoUpdate(path);
		} catch (ActivityNotFoundException e) {

			result = "NOK";
		}
		return result;
	}

	/**
	 * Stores the text "true" or "false", taken from any letter case, through AppPreference.
	 * PowerButton, by contrast, writes a real boolean straight into the appToolbox preferences.
	 */
	private String Fullscreen(String OnOff) {
		String result = "NOK";
		try {
			if (OnOff.equalsIgnoreCase("true")) {
				new AppPreference().setPreference("appFullscreen", "true");
			} else {
				new AppPreference().setPreference("appFullscreen", "false");
			}
			result = "OK";
		} catch (Exception e) {
		}
		return result;
	}

	private String PowerButton(String Poweroff) {
		String result = "NOK";
		try {
			if (Poweroff.equalsIgnoreCase("true")) {
				// Here getSharedPreferences is called on App.mApp itself rather than through
				// getApplication(); both open the app's preference file of the same name.
				SharedPreferences prefs = App.mApp.getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("appPowerButton", true);
				edit.commit();
				result = "OK";
			} else {
				SharedPreferences prefs = App.mApp.getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("appPowerButton", false);
				edit.commit();
				result = "OK";
			}

		} catch (Exception e) {
		}
		return result;
	}
}
