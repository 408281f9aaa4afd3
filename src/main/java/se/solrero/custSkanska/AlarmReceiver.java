package se.solrero.custSkanska;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm ScheduleReplicate sets: hands the page the replication command it knows from
 * SMSReceiver, "zzz !replicate!", through the same 'SMS' callback.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String REPLICATE = "zzz !replicate!";

	@Override
	public void onReceive(Context context, Intent intent) {

		// The schedule has run, so the status no longer shows it (the same value a cancel leaves).
		context.getSharedPreferences("appToolbox", Context.MODE_PRIVATE).edit().putString("alarmTime", " ").commit();

		// Without a running App there is no page to call, so App is started with the command.
		// NEW_TASK is required when starting an activity from a receiver's context.
		if (App.activeApp == false) {
			// App sends the "Message" extra to the page once the page has loaded.
			Intent activityIntent = new Intent(context, App.class);
			activityIntent.putExtra("Message", REPLICATE);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
		} else {
			// WebView calls must run on the view's thread, so the call is posted there.
			App.globalView.getView().post(new Runnable() {

				public void run() {
					App.globalView.loadUrl("javascript:{try{appToolbox.Native.Callback.NativeCallback('SMS',\"" + REPLICATE + "\");}catch(errJavaCallback){}}");
				}
			});
		}
	}
}
