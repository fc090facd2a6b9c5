/*
 * Posts the Notification carried in a broadcast, using the REQUEST_CODE extra as its id (0 if
 * missing), but only while the ordered broadcast's result code is still RESULT_OK.
 */
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(getResultCode()==Activity.RESULT_OK) {

            int reqCode = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");
            NotificationManagerCompat.from(context).notify(reqCode,notification);
        }
    }
}
