// Stand-in for Google Play services' MarkerOptions (the Maps service is not served here): the
// builder of a marker's position, title and icon.
package com.google.android.gms.maps.model;

/**
 * What a new {@link Marker} is made from; each setter returns this options object.
 */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
