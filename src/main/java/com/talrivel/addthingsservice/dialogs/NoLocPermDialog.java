/*
 * Shows a one-button alert saying that location permission is essential. Pressing the quit button
 * stops the listener service and then finishes the calling activity, so the dialog offers no way
 * to carry on without the permission.
 */
package com.talrivel.addthingsservice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talrivel.addthingsservice.services.ListenerService;

import se.solrero.custSkanska.R;

public class NoLocPermDialog {
    public static void showNoLocationPermDialog(Activity context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(R.string.location_perm_essential)
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity is passed to the service call here, before finish() runs on
                        // the next line, so it is still a live context when used.
                        ListenerService.stopSelf(context);
                        context.finish();
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }
}
