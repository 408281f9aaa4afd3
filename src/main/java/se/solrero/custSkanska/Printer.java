package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class Printer {
	public String Print(String printerUrl, String printContext, long timeoutMs, String html) { throw new UnsupportedOperationException(); }
	public String getPrinters(String printerUrl) { throw new UnsupportedOperationException(); }
	public boolean pair(String printerUrl, String macAddress) { throw new UnsupportedOperationException(); }
}
