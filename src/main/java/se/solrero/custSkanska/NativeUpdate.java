package se.solrero.custSkanska;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Installs an app (a new version of this one, or another) from an APK on a web server.
 */
public class NativeUpdate {

	/**
	 * Downloads the APK at url into the app's external cache and hands it to the package
	 * installer. Runs on the caller's thread (the page's bridge thread).
	 *
	 * @return "OK" when the installer was started, "NOK: reason" when the download failed
	 * @throws android.content.ActivityNotFoundException when no installer takes the APK
	 */
	public String autoUpdate(String url) {
		// The name is fixed, so each download overwrites the previous one.
		File apk = new File(App.mApp.getExternalCacheDir(), "update.apk");
		try {
			download(url, apk);
		} catch (Exception e) {
			// A download that fails partway leaves a partial file behind. The next download
			// overwrites it.
			return "NOK: " + e;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type marks the file as a package, so the system offers it to the package
		// installer.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// The activity is started from the application context, not from an activity, so NEW_TASK
		// is required.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.mApp.startActivity(intent);
		return "OK";
	}

	private void download(String url, File apk) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			// Only 200 counts as success. A redirect or a 204 throws, so no installer starts on
			// that answer.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// out is closed before in, and both are closed before disconnect, even when the
				// copy fails.
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
