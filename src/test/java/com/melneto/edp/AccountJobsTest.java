/*
 * Robolectric tests that drive MainActivity and SessionActivity against the backend that
 * ApiManager reaches, then check shared state afterwards: the prefs, the Facebook session and
 * analytics delivery. Replies arrive asynchronously, so each check on their results polls with
 * waitFor from AppTestBase instead of asserting at once. State such as the skip-signup flag is set
 * through EDPApp before a launch, and helpers such as signUp and nextStarted also come from
 * AppTestBase.
 */
package com.melneto.edp;

import android.widget.ListView;

import com.facebook.Session;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.activities.MainActivity;
import com.melneto.edp.ui.activities.SessionActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's account jobs and what MainActivity does at launch and on leaving. */
public class AccountJobsTest extends AppTestBase {

    /** Launches MainActivity and waits for the drawer's menu from the backend. */
    private static ActivityController<MainActivity> launchMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
        // setup runs the lifecycle through resume, but the menu comes back later, so a null
        // adapter means it hasn't arrived yet.
        waitFor(() -> drawer.getAdapter() != null);
        return main;
    }

    /** A guest registers nothing; a signed-in user's GCM id goes to the backend and is kept. */
    @Test
    public void pushRegistrationForSignedInUsersOnly() throws Exception {
        // Skipping signup leaves no token, so this launch runs as a guest.
        EDPApp.setSkipSignup(true);
        launchMain();
        assertNull(EDPApp.getPrefs().get("registration_id"));

        signUp("Pia");
        launchMain();
        // Registration finishes after launch, so the id is polled for rather than read at once.
        waitFor(() -> EDPApp.getPrefs().get("registration_id") != null);
        assertTrue(EDPApp.getPrefs().get("registration_id").startsWith("gcm-"));
    }

    /**
     * After a Facebook login, the drawer's last item logs out at the backend, clears the
     * prefs, closes the Facebook session and opens the splash.
     */
    @Test
    public void logOutAfterFacebookLogin() throws Exception {
        SessionActivity splash = Robolectric.buildActivity(SessionActivity.class).setup().get();
        splash.findViewById(R.id.button_facebook_login).performClick();
        waitFor(() -> EDPApp.isAuthenticated());
        // Kept so it can be put back after logout, to show the backend no longer accepts it.
        String token = EDPApp.getToken();

        ActivityController<MainActivity> main = launchMain();
        waitFor(() -> EDPApp.getPrefs().get("registration_id") != null);
        // Drops the activities started so far, so nextStarted below gives the one the logout
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
        assertEquals("Log out", ((MenuListItem) drawer.getItemAtPosition(drawer.getCount() - 1)).getName());
        // A null view with the last position is enough to reach the drawer's item click handling.
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        waitFor(() -> main.get().isFinishing());

        assertEquals(SessionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(EDPApp.isAuthenticated());
        assertNull(EDPApp.getPrefs().get("registration_id"));
        assertTrue(Session.getActiveSession().isClosed());
        // Restores the old token only in the prefs, so the account request below goes out with the
        // logged-out token and must come back as unauthorized.
        EDPApp.getPrefs().set("token", token);
        // A one-element array lets the anonymous listener store a value that the test thread then
        // reads.
        final ErrorResponse[] error = new ErrorResponse[1];
        EDPApp.getApi().account(new Listener<UserResponse>(), new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse response) {
                error[0] = response;
            }
        });
        waitFor(() -> error[0] != null);
        assertEquals("unauthorized", error[0].getStatus());
    }

    /**
     * Launch connects Tapjoy and logs user_launched_app through Analytics to Mixpanel;
     * MainActivity.onDestroy flushes it, so it reaches Mixpanel's server (here a local recorder,
     * through Mixpanel's own setServerURL).
     */
    @Test
    public void launchEventFlushedToMixpanelOnDestroy() throws Exception {
        StringBuffer received = new StringBuffer();
        // Port 0 lets the system pick a free loopback port, which getAddress().getPort() reads
        // back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // Each data= form field is URL-decoded, then Base64-decoded to JSON and appended;
            // StringBuffer is synchronized because the server thread writes it while the test
            // thread reads it.
            for (String param : (body.hasNext() ? body.next() : "").split("&")) {
                if (param.startsWith("data=")) {
                    received.append(new String(Base64.getDecoder().decode(URLDecoder.decode(param.substring(5), "UTF-8")), "UTF-8"));
                }
            }
            // The body length, 1, is declared before the single byte '1' is written.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(EDPApp.getContext(),
                (String) ReflectionHelpers.getStaticField(EDPApp.class, "MIXPANEL_TOKEN"));
        mixpanel.setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            EDPApp.setSkipSignup(true);
            ActivityController<MainActivity> main = launchMain();
            assertFalse(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
            // Runs the lifecycle through to destroy, where MainActivity's flush should send the
            // batch to the local server.
            main.pause().stop().destroy();
            waitFor(() -> received.toString().contains("\"event\":\"user_launched_app\""));
        } finally {
            // Reset in finally so a failed assertion doesn't leave the shared instance pointed at
            // the stopped server.
            mixpanel.setServerURL("https://api.mixpanel.com");
            server.stop(0);
        }
    }
}
