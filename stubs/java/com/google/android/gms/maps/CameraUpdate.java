// Stand-in for Google Play services' CameraUpdate (the Maps service is not served here): a camera
// move the map applies to its kept position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move, made by {@link CameraUpdateFactory}.
 */
public final class CameraUpdate {

    final LatLng mTarget;

    CameraUpdate(LatLng target) {
        mTarget = target;
    }
}
