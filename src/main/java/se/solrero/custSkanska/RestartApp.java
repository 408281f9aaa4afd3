package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class RestartApp {
	public static RestartApp rApp;
	public String restartApp() { throw new UnsupportedOperationException(); }
	public String setRestartAppDaily(String hourOfDay, String minute) { throw new UnsupportedOperationException(); }
	public String setRestartAppHourly(String interval, String notificationTitle, String notificationDescription) { throw new UnsupportedOperationException(); }
	public String restartAppStatus() { throw new UnsupportedOperationException(); }
	public String cancelRestartApp() { throw new UnsupportedOperationException(); }
}
