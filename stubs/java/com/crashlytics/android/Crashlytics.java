// Stand-in for the Crashlytics kit: its log lines go to logcat only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
        // Logcat only; real Crashlytics keeps these lines for crash reports.
        Log.d("Crashlytics", message);
    }
}
