// Stand-in for Google Play services' Marker (the Maps service is not served here): a marker kept by
// the map, drawn nowhere.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker.
 */
public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    /**
     * Made by GoogleMap.addMarker (another package) from the options given to it.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public String getTitle() {
        return mTitle;
    }
}
