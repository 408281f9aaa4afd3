package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class AutoStartup extends android.content.BroadcastReceiver {
	public String setAutoStartup() { throw new UnsupportedOperationException(); }
	public String cancelAutoStartup() { throw new UnsupportedOperationException(); }
	public String autoStartupStatus() { throw new UnsupportedOperationException(); }
	@Override
	public void onReceive(android.content.Context context, android.content.Intent intent) { throw new UnsupportedOperationException(); }
}
