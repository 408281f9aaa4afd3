package se.solrero.custSkanska;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file of the device to a web server.
 */
public class FileUpload {

	/**
	 * POSTs the file at filePath, Base64-encoded (text/plain), to destinationUrl.
	 *
	 * @return "OK" when the server accepted it (2xx), else "NOK: reason"
	 */
	public String upLoadBase64File(String filePath, String destinationUrl) {
		try {
			File file = new File(filePath);
			// The whole file is held in memory and then Base64-encoded, which is about 4/3 of its
			// size because 3 bytes become 4 characters.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(destinationUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=US-ASCII");
			try {
				OutputStream out = conn.getOutputStream();
				// NO_WRAP leaves out line breaks, so the body is a single ASCII line, as the
				// Content-Type declares.
				out.write(Base64.encode(data, Base64.NO_WRAP));
				out.close();
				int code = conn.getResponseCode();
				// Any 2xx is success: 204 / 100 == 2. A 301 gives "NOK: HTTP 301".
				return code / 100 == 2 ? "OK" : "NOK: HTTP " + code;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// File and connection errors come back as text, never as an exception.
			return "NOK: " + e;
		}
	}
}
