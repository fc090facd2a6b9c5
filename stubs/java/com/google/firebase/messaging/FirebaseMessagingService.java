// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: when started with action
// com.google.firebase.MESSAGING_EVENT (the host's part), the intent's string extras become the
// message data handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.ArrayMap;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            ArrayMap<String, String> data = new ArrayMap<>();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    // Every extra becomes data, a non-string one as null; the real service leaves
                    // out Google's reserved keys.
                    data.put(key, intent.getStringExtra(key));
                }
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
