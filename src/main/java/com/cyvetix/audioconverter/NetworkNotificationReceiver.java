/*
 * Posts the notification carried in an ordered broadcast, using the REQUEST_CODE extra as its id.
 */
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NetworkNotificationReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Skipped if an earlier receiver changed the result code; a missing REQUEST_CODE falls
        // back to id 0.
        if (getResultCode() == Activity.RESULT_OK) {

            int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");
            NotificationManagerCompat.from(context).notify(requestCode, notification);
        }
    }
}
