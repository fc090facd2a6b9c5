// Stand-in for Fabric Answers (analytics): events go to logcat only.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Events only reach logcat; real Answers sends them to its backend.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d("Answers", event.toString());
    }
}
