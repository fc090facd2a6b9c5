// Stand-in for Fabric's Kit (crash reporting and analytics are not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
