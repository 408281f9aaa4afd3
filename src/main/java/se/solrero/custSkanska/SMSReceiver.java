/*
 * Intercepts incoming SMS broadcasts and acts only when the first message's body matches one of
 * two command strings, ignoring case. A matching message is withheld from further delivery. If
 * App.activeApp is false, it launches App with the text as an extra. Otherwise, it hands the text
 * to the web view's JavaScript callback.
 */
package se.solrero.custSkanska;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Set to true only when a command SMS has to start the App activity; nothing in this receiver
     * resets it.
     */
    public static boolean isSMSsent = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle pdusBundle = intent.getExtras();
        Object[] pdus = (Object[]) pdusBundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for(int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        }
        // Only the first PDU's body is compared, so text split over several parts is matched on
        // its first part alone.
        String receivedSMSmsg = messages[0].getMessageBody();

        if (receivedSMSmsg.equalsIgnoreCase("zzz !debug!") || receivedSMSmsg.equalsIgnoreCase("zzz !replicate!")) {
            //for no SMS notification
            this.abortBroadcast();

            if (receivedSMSmsg.length() > 5){
                if (App.activeApp == false) {
                    isSMSsent = true;
                    Intent activityIntent = new Intent(context, App.class);
                    activityIntent.putExtra("Message", receivedSMSmsg);
                    // A receiver's context is not an activity, so starting one from it needs a new
                    // task.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                } else {

                    // The text is wrapped in double quotes and tagged 'SMS'; any error thrown by
                    // the page callback is swallowed.
                    final String callback = "javascript:{try{appToolbox.Native.Callback.NativeCallback('SMS',\"" + receivedSMSmsg + "\");}catch(errJavaCallback){}}";

                    App.globalView.loadUrl(callback);
                }
            }
        }
    }
}
