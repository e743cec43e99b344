// Stand-in for Google Play services' BitmapDescriptor (the Maps service is not served here): names
// a marker image; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
