package com.melneto.edp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.activities.ClinicsListActivity;
import com.melneto.edp.ui.activities.MainActivity;
import com.melneto.edp.ui.fragments.ClinicsMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClinicsTest extends AppTestBase {

    /**
     * Clinic names the backend is expected to return; HARBOURFRONT is the first marker and the
     * first list row near the set location.
     */
    private static final String HARBOURFRONT = "Harbourfront Breast Health Centre";
    private static final String ANNEX = "Annex Women's Clinic";

    /**
     * The last known location gives the clinics near it as markers;
     * tapping a marker slides up its name and address, whose call / directions / website buttons
     * start their intents; the list action starts ClinicsListActivity with the clinics.
     */
    @Test
    public void mapShowsNearbyClinicsAndMarkerDetail() throws Exception {
        MainActivity activity = openMap();
        ClinicsMapFragment map = map(activity);
        List<String> titles = titles(map);
        // Five clinics near the set location, in marker order, with HARBOURFRONT first.
        assertEquals(5, titles.size());
        assertEquals(HARBOURFRONT, titles.get(0));

        // markers and titles share one order, so this picks the Annex marker; if ANNEX were
        // absent, indexOf would give -1 and get would throw.
        map.onMarkerClick(markers(map).get(titles.indexOf(ANNEX)));
        View panel = map.getView().findViewById(R.id.clinics_detail_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(ANNEX, ((TextView) panel.findViewById(R.id.clinic_name)).getText().toString());
        assertEquals("455 Bloor St W, Toronto, ON M5S 1X8",
                ((TextView) panel.findViewById(R.id.clinic_address)).getText().toString());
        // The three URIs pair by position with call, directions and website; the directions one is
        // a geo query holding the address shown above, percent-encoded.
        assertButtonIntents(panel, "tel:+1 416-555-0102", "geo:0,0?q=455%20Bloor%20St%20W%2C%20Toronto%2C%20ON%20M5S%201X8",
                "https://www.example.org/clinics/annex-womens-clinic");
        // a tap on the map clears the clinic while the panel slides down: its buttons do nothing
        map.onMapClick(null);
        // The null from nextStarted shows that no intent was queued; this only proves something
        // because assertButtonIntents already took every earlier start off the queue.
        panel.findViewById(R.id.button_call).performClick();
        assertNull(nextStarted());

        // The list action's intent carries the clinics as a serializable extra, and its size
        // matches the five markers.
        shadowOf(activity).clickMenuItem(R.id.list_clinics);
        Intent list = nextStarted();
        assertEquals(ClinicsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(5, ((List<?>) list.getSerializableExtra("clinics")).size());
    }

    /** The list the map starts shows a row a clinic, whose buttons start their intents. */
    @Test
    public void clinicsListRowsStartIntents() throws Exception {
        MainActivity activity = openMap();
        shadowOf(activity).clickMenuItem(R.id.list_clinics);
        // Built from the started intent so that the activity gets the clinics extra; idle lets
        // posted work finish before the list is read.
        ClinicsListActivity list = Robolectric.buildActivity(ClinicsListActivity.class, nextStarted()).setup().get();
        idle();
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        assertEquals(5, listView.getAdapter().getCount());
        // getView with a null convertView inflates a row directly, so row 0 can be checked without
        // laying the list out.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(HARBOURFRONT, ((TextView) row.findViewById(R.id.clinic_name)).getText().toString());
        assertButtonIntents(row, "tel:+1 416-555-0101", "geo:0,0?q=200%20Queens%20Quay%20W%2C%20Toronto%2C%20ON%20M5J%202Y9",
                "https://www.example.org/clinics/harbourfront-breast-health");
        assertUpGoesToMain(list);
    }

    /**
     * Search: a geocoded address loads the clinics near it; an address the geocoder cannot
     * find falls back to the last location; a place with no clinics clears the markers and toasts
     * the backend's message.
     */
    @Test
    @Config(shadows = ClinicsTest.FakeGeocoder.class)
    public void searchByAddress() throws Exception {
        MainActivity activity = openMap();
        ClinicsMapFragment map = map(activity);
        SearchView search = ReflectionHelpers.getField(map, "mSearchView");

        // Each search sets the geocoder's answer first, and setQuery with submit true starts the
        // lookup; each wait looks for a title that marks the new result, so it ends only once the
        // reply has replaced the markers.
        FakeGeocoder.sResults = Collections.singletonList(address(45.5017, -73.5673));
        search.setQuery("Montreal", true);
        waitFor(() -> titles(map).contains("Imagerie Centre-Ville"));
        assertEquals(4, titles(map).size());

        // With an empty geocoder result, the page goes back to the last known location and the
        // five nearby clinics return.
        FakeGeocoder.sResults = Collections.emptyList();
        search.setQuery("Nowhere street", true);
        waitFor(() -> titles(map).contains(HARBOURFRONT));
        assertEquals(5, titles(map).size());

        // A place with no clinics nearby leaves no markers, and the backend's message is toasted.
        FakeGeocoder.sResults = Collections.singletonList(address(0, -30));
        search.setQuery("Mid Atlantic", true);
        waitFor(() -> titles(map).isEmpty());
        assertEquals("No clinics found near you", ShadowToast.getTextOfLatestToast());
        // Every lookup ORs into sOnMainThread, so false here means none of the three lookups ran
        // on the main looper.
        assertFalse(FakeGeocoder.sOnMainThread);
    }

    /** The device geocoder, answering every address search with the set results. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Static so that the test can set results before each search and the shadow can read them;
         * empty by default.
         */
        static List<Address> sResults = Collections.emptyList();
        static boolean sOnMainThread;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            sOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return sResults;
        }
    }

    private static Address address(double latitude, double longitude) {
        // Only latitude and longitude are set; the constructor needs a locale.
        Address address = new Address(Locale.CANADA);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Clicks call, directions and website under the view; checks the VIEW intents started. */
    private static void assertButtonIntents(View parent, String... uris) {
        // Button i pairs with uris[i]. Fewer than three URIs throws
        // ArrayIndexOutOfBoundsException, and a click that starts nothing leaves intent null,
        // which fails with a NullPointerException.
        int[] buttons = {R.id.button_call, R.id.button_directions, R.id.button_website};
        for (int i = 0; i < buttons.length; i++) {
            parent.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
    }

    /** A guest at Toronto's last known location opens the drawer's clinics page. */
    private static MainActivity openMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and the last known location are set before MainActivity is built, so the
        // page finds them when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6532);
        here.setLongitude(-79.3832);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // skipSignup lets MainActivity open without an account.
        EDPApp.setSkipSignup(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = loadedDrawer(activity);
        // Clicks every drawer item whose URL is clinics, passing a null view and the position as
        // id; if no item matches, the wait below times out after 10 s.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("clinics".equals(((MenuListItem) drawer.getAdapter().getItem(i)).getUrl())) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        // Waits for the fragment to be found by its tag and for the backend's clinics to become
        // markers.
        waitFor(() -> map(activity) != null && !titles(map(activity)).isEmpty());
        return activity;
    }

    private static ClinicsMapFragment map(MainActivity activity) {
        // Null until the clinics page has been added.
        return (ClinicsMapFragment) activity.getSupportFragmentManager().findFragmentByTag("ClinicsMapFragment");
    }

    private static List<Marker> markers(ClinicsMapFragment map) {
        // Reads two private fields by name, so renaming either one breaks these tests at runtime
        // rather than at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mMap"), "mMarkers");
    }

    private static List<String> titles(ClinicsMapFragment map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
