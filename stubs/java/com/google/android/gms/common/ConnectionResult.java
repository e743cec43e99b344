// Stand-in for Google Play services' ConnectionResult (Play services is a host on the device, not
// served here): only the status code the app compares against.
package com.google.android.gms.common;

/**
 * Result codes of a Play services check.
 */
public class ConnectionResult {

    /** Play services is present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
