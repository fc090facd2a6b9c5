// Stand-in for the Google Play in-app billing helper (the store's billing service is not rebuilt
// here): billing is always unavailable, so setup fails, a purchase flow fails and nothing is ever
// bought.
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    boolean setupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        // Fails through the listener even before setup; the sample helper throws
        // IllegalStateException when setup has not finished.
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; the sample helper returns true for its own request code.
        return false;
    }
}
