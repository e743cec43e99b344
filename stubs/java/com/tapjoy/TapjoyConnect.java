// Stand-in for the Tapjoy SDK's TapjoyConnect (the Tapjoy ad service is not served here): the
// connect request is logged and nothing is kept.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Connection to the Tapjoy ad service.
 */
public final class TapjoyConnect {

    private static final String TAG = "TapjoyConnect";

    private TapjoyConnect() {
    }

    /**
     * Logs the connect request for the given app id; the secret key is not logged.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i(TAG, "Tapjoy connect requested for app " + appId);
    }
}
