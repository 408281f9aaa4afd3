package se.solrero.custSkanska;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A print server over HTTP at printerUrl: GET lists its printers; a form POST (UTF-8) with
 * "context" and "html" prints the html; a form POST with "mac" pairs the printer of that MAC
 * address. 2xx answers mean success.
 */
public class Printer {

	/**
	 * This timeout is used for listing and pairing. Print uses the timeout its caller passes.
	 */
	private static final int TIMEOUT = 2000;

	/**
	 * @param timeoutMs connect and read timeout
	 * @return "OK" / "NOK: reason"
	 */
	public String Print(String printerUrl, String printContext, long timeoutMs, String html) {
		try {
			// Both values are form-encoded, so an & or = inside html cannot split the fields. For
			// example, "a&b" becomes "a%26b".
			int code = post(printerUrl, "context=" + URLEncoder.encode(printContext, "UTF-8") + "&html="
					+ URLEncoder.encode(html, "UTF-8"), (int) timeoutMs);
			return code / 100 == 2 ? "OK" : "NOK: HTTP " + code;
		} catch (Exception e) {
			return "NOK: " + e;
		}
	}

	/**
	 * @return the print server's answer (its printers) / "NOK: reason"
	 */
	public String getPrinters(String printerUrl) {
		try {
			HttpURLConnection conn = open(printerUrl, TIMEOUT);
			try {
				// Non-2xx answers end here, because getInputStream throws on error codes.
				if (conn.getResponseCode() / 100 != 2) {
					return "NOK: HTTP " + conn.getResponseCode();
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
				// The body is decoded as UTF-8 whatever charset the server declares.
				return body.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return "NOK: " + e;
		}
	}

	/**
	 * @return whether the print server paired the printer
	 * @throws IOException when the print server cannot be reached
	 */
	public boolean pair(String printerUrl, String macAddress) throws IOException {
		// Only a 2xx counts as paired. Other codes give false instead of throwing.
		return post(printerUrl, "mac=" + URLEncoder.encode(macAddress, "UTF-8"), TIMEOUT) / 100 == 2;
	}

	private HttpURLConnection open(String url, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		return conn;
	}

	private int post(String url, String form, int timeoutMs) throws IOException {
		HttpURLConnection conn = open(url, timeoutMs);
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// getResponseCode waits for the answer, so the read timeout also covers the server's
			// handling.
			return conn.getResponseCode();
		} finally {
			// The connection is released whether or not the post succeeds.
			conn.disconnect();
		}
	}
}
