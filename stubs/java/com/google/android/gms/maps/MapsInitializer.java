// Stand-in for Google Play services' MapsInitializer (the Maps service is not served here): there
// is nothing to load, as the stand-in map renders nothing.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes for use.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Nothing to do here.
     */
    public static void initialize(Context context) {
    }
}
