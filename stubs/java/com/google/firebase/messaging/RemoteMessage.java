// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload of a push, kept in an
// ArrayMap as the real one keeps it.
package com.google.firebase.messaging;

import android.util.ArrayMap;

import java.util.Map;

public class RemoteMessage {
    private final ArrayMap<String, String> data;

    public RemoteMessage(ArrayMap<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
