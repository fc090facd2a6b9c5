// Stand-in for Fabric: records nothing, only logs which kits were started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        // Initializes no kits, unlike real Fabric.with.
        Log.d("Fabric", "with " + kits.length + " kit(s)");
    }
}
