// Stand-in for Google Play services' BitmapDescriptorFactory (the Maps service is not served
// here): makes marker icons from the app's images.
package com.google.android.gms.maps.model;

/**
 * Factory of {@link BitmapDescriptor}s.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * An icon from a drawable resource id.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
