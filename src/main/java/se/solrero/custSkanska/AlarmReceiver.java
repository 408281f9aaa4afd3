package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class AlarmReceiver extends android.content.BroadcastReceiver {
	@Override
	public void onReceive(android.content.Context context, android.content.Intent intent) { throw new UnsupportedOperationException(); }
}
