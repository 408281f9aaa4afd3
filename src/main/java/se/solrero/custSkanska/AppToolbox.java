package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class AppToolbox {
	public String nativeVersion() { throw new UnsupportedOperationException(); }
	public String quit() { throw new UnsupportedOperationException(); }
	public String noQuit() { throw new UnsupportedOperationException(); }
	public String ShowNotification(String message) { throw new UnsupportedOperationException(); }
	public String networkConnectivityStatus() { throw new UnsupportedOperationException(); }
	public String bootupTime() { throw new UnsupportedOperationException(); }
	public String appStartupTime() { throw new UnsupportedOperationException(); }
	public String gc() { throw new UnsupportedOperationException(); }
}
