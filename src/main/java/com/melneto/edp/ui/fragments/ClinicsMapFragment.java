/*
 * Shows clinics as pins on a map, with a panel that slides up to show details for a tapped pin.
 * Once the view is created, a background task reads the device's last known location and asks the
 * app API for clinics near it. A search instead geocodes the typed text and asks for clinics near
 * that point. Both requests report to the same pair of listeners, which replace the markers, store
 * the list in mClinics and move the camera. A marker tap fills and raises the panel, a map tap
 * lowers it, and the panel buttons open call, map-search or website intents for the selected
 * clinic.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ClinicResponse;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.models.Clinic;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.activities.ClinicsListActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClinicsMapFragment extends Fragment
        implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * Tag for logging error messages from the API.
     */
    private static final String TAG = "clinics_map";
    /**
     * Length in milliseconds of both the slide-up and slide-down animations of the detail panel.
     */
    private static final int DURATION_SLIDE = 300;

    private MapView mMapView;
    /**
     * Stays null until setUpMapIfNeeded gets it from mMapView; the response listener draws markers
     * on it.
     */
    private GoogleMap mMap;
    private ActionBar mActionBar;
    private LinearLayout mDetailHolder;
    private View mCallButton, mDirectionsButton, mWebsiteButton;
    /**
     * Set to true as soon as the slide-up starts, and set to false only when a slide-down
     * animation ends; getCurrentTransY reads it when no animation is attached.
     */
    private boolean mDetailVisible = false;
    private ProgressDialog mProgressDialog;
    /**
     * The clinic whose details are shown; a marker tap sets it, a map tap clears it, and the panel
     * buttons read it.
     */
    private Clinic mClinic;
    /**
     * Set when RetrieveLocationTask finishes, to 0,0 if no provider had a location; a search that
     * finds nothing falls back to it.
     */
    private LatLng mCurrentLocation;
    private SearchView mSearchView;
    /**
     * The latest clinic list from the API, null until the first reply; marker taps look clinics up
     * in it by name.
     */
    private ArrayList<Clinic> mClinics;

    public static ClinicsMapFragment newInstance() {
        return new ClinicsMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Initialises the maps library before it is used, for example by BitmapDescriptorFactory
        // in the response listener.
        MapsInitializer.initialize(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_clinics_map, null);

        mMapView = (MapView) v.findViewById(R.id.mapView);
        // A MapView needs its host's lifecycle forwarded, starting with onCreate and the saved
        // state; the later callbacks below forward onResume, onPause, onDestroy, onLowMemory and
        // the state save.
        mMapView.onCreate(savedInstanceState);

        mDetailHolder = (LinearLayout) v.findViewById(R.id.clinics_detail_holder);
        // INVISIBLE rather than GONE keeps the panel laid out, so getHeight returns its real
        // height, which serves as the off-screen offset for the slide animations.
        mDetailHolder.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        setupActionBar();

        setUpMapIfNeeded();

        mCallButton = view.findViewById(R.id.button_call);
        mCallButton.setOnClickListener(this);

        mDirectionsButton = view.findViewById(R.id.button_directions);
        mDirectionsButton.setOnClickListener(this);

        mWebsiteButton = view.findViewById(R.id.button_website);
        mWebsiteButton.setOnClickListener(this);

        // The dialog stays up until one of the two shared listeners dismisses it, once the
        // location task and the clinic request have both run.
        mProgressDialog = LoadingProgressDialog.show(getActivity());
        new RetrieveLocationTask().execute();
    }

    private void setupActionBar() {
        mActionBar.setTitle(R.string.title_clinics);
        mActionBar.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.clinics_map, menu);

        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_clinics));
        mSearchView.setQueryHint(getString(R.string.form_placeholder_clinics_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchTerm) {
                mSearchView.clearFocus();

                // Shows a new loading dialog, which the shared listeners dismiss when the search
                // request answers.
                mProgressDialog = LoadingProgressDialog.show(getActivity());
                new SearchLocationTask().execute(searchTerm);
                // Returning false leaves the SearchView to do its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the list action while the search field is expanded; onClose below rebuilds
                // the menu from its resource.
                menu.findItem(R.id.list_clinics).setVisible(false);
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getActivity().supportInvalidateOptionsMenu();
                return false;
            }
        });

        // Restyles the container that holds the search text field.
        LinearLayout searchPlate = (LinearLayout) mSearchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.edp_textfield_activated_holo_light);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.search_clinics:
                // Expands the search field, the same as tapping its icon.
                mSearchView.setIconified(false);
                handled = true;
                break;
            case R.id.list_clinics:
                // Until the first clinic reply arrives there is no list to show, so the item is
                // consumed without doing anything.
                if (mClinics != null) {
                    Intent intent = new Intent(getActivity(), ClinicsListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("clinics", mClinics);
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMapView.onLowMemory();
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // If getMap returns null, mMap stays null and no click listeners are set, because this
            // runs only from onViewCreated.
            mMap = mMapView.getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Lowers the panel and drops the selection. onClick checks for the null selection while
        // the panel is still sliding down.
        animateDetailDown();
        mClinic = null;
    }

    private void animateDetailUp() {
        // Starts from the panel's current offset, so reversing a slide midway carries on from
        // where the panel is. For example, with a height of 200 and a slide-down halfway through,
        // the panel moves from 100 to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, getCurrentTransY(), 0);
        // The offset is read in the constructor call above, before the running animation is
        // cancelled here; cancelling it first would lose the mid-slide position.
        if (mDetailHolder.getAnimation() != null) {
            mDetailHolder.getAnimation().cancel();
        }
        translateAnimation.setDuration(DURATION_SLIDE);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // Made visible after the old animation is cancelled, because that animation's end listener
        // would set the panel back to INVISIBLE.
        mDetailHolder.setVisibility(View.VISIBLE);
        mDetailHolder.startAnimation(translateAnimation);
        mDetailVisible = true;
    }

    // Y offset of the detail panel, taken from a running animation if there is one
    private int getCurrentTransY() {
        Transformation transformation = new Transformation();
        float[] matrix = new float[9];
        int currentTransY;
        if (mDetailHolder.getAnimation() != null) {
            // Samples the attached animation at the current animation time and takes the Y
            // translation from the resulting matrix.
            mDetailHolder.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            transformation.getMatrix().getValues(matrix);
            currentTransY = (int) matrix[Matrix.MTRANS_Y];
        } else {
            if (mDetailVisible) {
                currentTransY = 0;
            } else {
                // A hidden panel sits its full height below its laid-out position.
                currentTransY = mDetailHolder.getHeight();
            }
        }

        return currentTransY;
    }

    private void animateDetailDown() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
                getCurrentTransY(), mDetailHolder.getHeight());
        if (mDetailHolder.getAnimation() != null) {
            mDetailHolder.getAnimation().cancel();
        }
        translateAnimation.setDuration(DURATION_SLIDE);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        mDetailHolder.startAnimation(translateAnimation);
        // The listener hides the panel and clears mDetailVisible only when the slide-down
        // finishes, so a panel that is still moving still counts as visible.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDetailHolder.setVisibility(View.INVISIBLE);
                mDetailVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Marker titles are the clinic names set in the response listener. If two clinics share a
        // name, the first one in mClinics is used.
        mClinic = findClinicByName(marker.getTitle());
        TextView name = (TextView) mDetailHolder.findViewById(R.id.clinic_name);
        name.setText(mClinic.getName());
        TextView address = (TextView) mDetailHolder.findViewById(R.id.clinic_address);
        address.setText(mClinic.getFullAddress());

        // Each action button is shown only when the field it needs is non-empty.
        if (TextUtils.isEmpty(mClinic.getPhone())) {
            mCallButton.setVisibility(View.GONE);
        } else {
            mCallButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(mClinic.getFullAddress())) {
            mDirectionsButton.setVisibility(View.GONE);
        } else {
            mDirectionsButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(mClinic.getMobileUrl())) {
            mWebsiteButton.setVisibility(View.GONE);
        } else {
            mWebsiteButton.setVisibility(View.VISIBLE);
        }

        animateDetailUp();
        // Returning false keeps the map's default marker behaviour, which centres the camera on
        // the marker and opens its info window.
        return false;
    }

    private Clinic findClinicByName(String name) {
        for (Clinic c : mClinics) {
            if (c.getName().equals(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Runs on SearchLocationTask's background thread, because the geocoder call blocks.
     */
    public LatLng getLatLng(String streetAddress) {
        Geocoder geoCoder = new Geocoder(getActivity());
        LatLng latLng = null;

        try {
            // Asks for up to 5 matches but uses only the first one.
            List<Address> addresses = geoCoder.getFromLocationName(streetAddress, 5);
            if (addresses == null) {
                return null;
            }

            // An empty result list makes get(0) throw. The catch turns that, or any geocoder
            // failure, into a null return, and the caller then falls back to the current location.
            Address location = addresses.get(0);
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return latLng;
    }

    @Override
    public void onClick(View v) {
        // A map tap clears the clinic while the panel is still sliding down; its buttons then do
        // nothing.
        if (mClinic == null) {
            return;
        }
        // Stays null for any other view id, so no intent is started.
        Uri uri = null;
        HashMap<String, String> params = new HashMap<String, String>();
        // Marks these analytics events as coming from the map screen.
        params.put("view", "map");
        switch (v.getId()) {
            case R.id.button_call:
                EDPAnalytics.log("clinic_call", params);
                uri = Uri.parse("tel:" + mClinic.getPhone());
                break;
            case R.id.button_directions:
                EDPAnalytics.log("clinic_get_directions", params);
                // A geo URI at 0,0 with a q parameter asks the map app to search for the address
                // text rather than show fixed coordinates. It is encoded so that a '#', '&' or '+'
                // stays part of the address.
                uri = Uri.parse("geo:0,0?q=" + Uri.encode(mClinic.getFullAddress()));
                break;
            case R.id.button_website:
                EDPAnalytics.log("clinic_open_website", params);
                // The website URL is parsed exactly as the API gave it.
                uri = Uri.parse(mClinic.getMobileUrl());
                break;
        }
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            v.getContext().startActivity(intent);
        }
    }

    private class RetrieveLocationTask extends AsyncTask<Void, Void, Location> {

        @Override
        protected Location doInBackground(Void... params) {
            // Logs the screen view when the task starts work.
            EDPAnalytics.logFragment("clinics_map", null);

            LocationManager locationManager = (LocationManager)
                    getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly set to false can choose a disabled provider,
            // which may still hold a cached last location.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(bestProvider);

            // fall back to any other provider with a known location
            if (location == null) {
                List<String> locationProviders = locationManager.getAllProviders();
                // Removed so the provider already asked is not asked again in the loop.
                locationProviders.remove(bestProvider);
                for (String provider : locationProviders) {
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        break;
                    }
                }
            }

            return location;
        }

        @Override
        protected void onPostExecute(Location location) {
            // With no location from any provider, the request is made for 0,0.
            double lat = 0, lon = 0;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }

            mCurrentLocation = new LatLng(lat, lon);
            // The reply goes to the shared listeners, the same ones the search uses.
            EDPApp.getApi().clinics(mCurrentLocation, clinicResponseListener, errorResponseListener);
        }
    }

    /**
     * Geocodes the search off the main thread, since the geocoder may block on the network.
     */
    private class SearchLocationTask extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... searchTerms) {
            return getLatLng(searchTerms[0]);
        }

        @Override
        protected void onPostExecute(LatLng searchLocation) {
            // Null means the geocoder found nothing or failed, so the search reuses the last known
            // device location.
            if (searchLocation == null) {
                searchLocation = mCurrentLocation;
            }

            EDPApp.getApi().clinics(searchLocation, clinicResponseListener, errorResponseListener);
        }
    }

    /**
     * Shared by the location and search requests. Each reply replaces mClinics and all markers.
     */
    Listener<ClinicResponse> clinicResponseListener = new Listener<ClinicResponse>() {
        @Override
        public void onResponse(ClinicResponse response) {
            mProgressDialog.dismiss();
            // Clears old markers so pins from earlier searches don't remain alongside the new
            // ones.
            mMap.clear();
            mClinics = response.getClinics();
            if (mClinics.isEmpty()) {
                // With no clinics, the server's message is shown and the camera moves to
                // mCurrentLocation.
                Messaging.showToast(response.getMessage());
            }

            for (Clinic clinic : mClinics) {
                LatLng clinicLocation = new LatLng(clinic.getLatitude(),
                        clinic.getLongitude());

                mMap.addMarker(new MarkerOptions()
                                .position(clinicLocation)
                                .title(clinic.getName())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin))
                );
            }

            // The camera goes to the first clinic, or to the device location when the list is
            // empty; a null target leaves the camera where it is.
            LatLng latLng = mCurrentLocation;
            if (!mClinics.isEmpty()) {
                Clinic c = mClinics.get(0);
                latLng = new LatLng(c.getLatitude(), c.getLongitude());
            }

            if (latLng != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    };

    ErrorListener<ErrorResponse> errorResponseListener = new ErrorListener<ErrorResponse>() {
        @Override
        public void onErrorResponse(ErrorResponse error) {
            mProgressDialog.dismiss();
            // Errors are only logged. The map keeps its previous markers.
            Log.i(TAG, error.getMessage());
        }
    };

}
