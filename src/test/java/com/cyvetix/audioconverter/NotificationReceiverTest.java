/*
 * Checks that the app's manifest receivers post a notification carried in an ordered broadcast,
 * using the REQUEST_CODE extra as its id. While FileChooserActivity is started, the plain SHOW
 * action is intercepted and nothing is posted, but the network action is posted regardless.
 * useManifestPriorities must run before each test so the screen's receiver sees the broadcast
 * first, as it does on a device.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private static final String SHOW = "com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION";
    private static final String SHOW_NETWORK = "com.cyvetix.audioconverter.ACTION_SHOW_NETWORK_NOTIFICATION";

    /**
     * Robolectric registers the manifest receivers at priority 0, ahead of the screens' own
     * receivers; give them their manifest priority (-100) so they run last, as on a device.
     */
    @Before
    public void useManifestPriorities() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Only the first action of each registered filter is used to look up the manifest
            // entry.
            Intent intent = new Intent(receiver.intentFilter.getAction(0));
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // Matching is by class name because several manifest receivers can answer the same
                // action, and each must get its own priority.
                if (info.activityInfo.name.equals(receiver.broadcastReceiver.getClass().getName())) {
                    receiver.intentFilter.setPriority(info.priority);
                }
            }
        }
    }

    @Test
    public void notificationIsPostedUnlessFileChooserIsStarted() {
        send(SHOW, 1);
        assertNotNull(posted(1));

        // Creating and starting the activity without stopping it keeps it in the started state,
        // during which its receiver swallows SHOW.
        ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class).create().start();
        send(SHOW, 2);
        assertNull(posted(2));

        // Once the activity is stopped its receiver no longer intercepts, so request code 3 is
        // posted again.
        chooser.stop();
        send(SHOW, 3);
        assertNotNull(posted(3));
    }

    @Test
    public void networkNotificationIsPostedEvenWhileFileChooserIsStarted() {
        Robolectric.buildActivity(FileChooserActivity.class).create().start();
        send(SHOW_NETWORK, 11);
        assertNotNull(posted(11));
    }

    /** Sends the ordered broadcast the way the services do. */
    private static void send(String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.putExtra("REQUEST_CODE", requestCode);
        // A small icon is set because Android rejects notifications posted without one.
        intent.putExtra("NOTIFICATION", new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(R.drawable.notification_icon).setContentTitle("n" + requestCode).build());
        // The broadcast is ordered and requires the app's permission, so a higher-priority
        // receiver can abort it before the manifest receiver runs.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, "com.cyvetix.audioconverter.PRIVATE",
                null, null, Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
    }

    private static Notification posted(int id) {
        // This returns null when nothing was posted under that id, which is what the assertNull
        // checks rely on.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }
}
