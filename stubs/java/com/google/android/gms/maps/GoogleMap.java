// Stand-in for Google Play services' GoogleMap (the Maps service is not served here): the map keeps
// its markers, camera target and listeners, and renders nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}.
 */
public class GoogleMap {

    /** Told of taps on the map outside any marker. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /** Told of taps on a marker; returns true when it handled the tap. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private LatLng mCameraTarget;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Adds a marker made from the options and returns it.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        mMarkers.clear();
    }

    /**
     * Moves the camera at once.
     */
    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
    }
}
