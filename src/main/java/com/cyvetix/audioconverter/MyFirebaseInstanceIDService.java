/*
 * Stores the new Firebase Cloud Messaging token in ConversionDatabase each time the instance ID
 * service reports that it has changed.
 */
package com.cyvetix.audioconverter;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        handleToken(refreshedToken);
    }

    private void handleToken(String refreshedToken) {
        new ConversionDatabase(this).setFcmToken(refreshedToken);
    }
}
