/*
 * Main screen: a navigation drawer filled from a server menu, and a content frame that is swapped
 * between fragments. onCreate sets up the drawer toggle. For a user who has signed in or skipped
 * signup, it then loads the menu and registers for push messages; any other user is handed to
 * SessionActivity, and this activity finishes. The menu response fills the drawer and selects
 * entry 1. Drawer clicks go through selectItem, which swaps fragments, starts activities, or logs
 * in or out.
 */
package com.melneto.edp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.DeviceResponse;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.MessageResponse;
import com.melneto.edp.api.response.SidebarMenuResponse;
import com.melneto.edp.models.SidebarMenuItem;
import com.melneto.edp.ui.EDPListItem;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.ViewableArrayAdapter;
import com.melneto.edp.ui.fragments.AccountFragment;
import com.melneto.edp.ui.fragments.BrcaFragment;
import com.melneto.edp.ui.fragments.ClinicsMapFragment;
import com.melneto.edp.ui.fragments.CmsPageFragment;
import com.melneto.edp.ui.fragments.ExamsFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements
        ExamsFragment.OnDashboardErrorListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the Play services resolution dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private GoogleCloudMessaging mGcm;
    /**
     * Read from prefs in registerDevice. registerInBackground then overwrites it with the id GCM
     * returns, and sendRegistrationIdToBackend sends that id.
     */
    private String mRegID;

    /**
     * Shared error handler for the menu and logout requests; it only shows the server's message as
     * a toast.
     */
    ErrorListener<ErrorResponse> errorResponseListener
            = new ErrorListener<ErrorResponse>() {
        @Override
        public void onErrorResponse(final ErrorResponse error) {
            Messaging.showToast(error.getMessage());
        }
    };

    /**
     * Sender id passed to GCM register in registerInBackground.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    Listener<SidebarMenuResponse> sidebarMenuResponseListener
            = new Listener<SidebarMenuResponse>() {
        @Override
        public void onResponse(SidebarMenuResponse response) {
            // An activity destroyed meanwhile, as on rotation, is replaced by one that loads the
            // menu itself.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            ArrayList<SidebarMenuItem> sidebarMenuItems = response.getMenuItems();
            ArrayList<EDPListItem> items = new ArrayList<EDPListItem>();

            // Signed-out users lose the entry whose URL equals account_menu_url; all other server
            // entries are kept in their order.
            for (SidebarMenuItem sidebarMenuItem : sidebarMenuItems) {
                if (EDPApp.isAuthenticated()) {
                    items.add(new MenuListItem(sidebarMenuItem));
                } else {
                    if (!sidebarMenuItem.getUrl().equals(getString(R.string.account_menu_url)))
                        items.add(new MenuListItem(sidebarMenuItem));
                }
            }

            // The session entry is built locally and always goes last. Its URLs "logout" and
            // "login" must equal the logout_menu_url and login_menu_url strings, or selectItem
            // will not act on them.
            if (EDPApp.isAuthenticated()) {
                SidebarMenuItem logoutItem = new SidebarMenuItem();
                logoutItem.setName(getString(R.string.menu_logout));
                logoutItem.setUrl("logout");
                logoutItem.setImageName("logout");
                items.add(new MenuListItem(logoutItem));
            } else {
                SidebarMenuItem loginItem = new SidebarMenuItem();
                loginItem.setName(getString(R.string.menu_login));
                loginItem.setUrl("login");
                loginItem.setImageName("login");
                items.add(new MenuListItem(loginItem));
            }

            ViewableArrayAdapter adapter = new ViewableArrayAdapter(MainActivity.this, items);

            mDrawerList.setAdapter(adapter);
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

            // Selects position 1 when no page is shown: on a fresh start, or after a recreation
            // that came before the first page did; otherwise the content fragment is already
            // restored. The selection is by position, so it depends on the server's menu order.
            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
                selectItem(1);
        }
    };

    /**
     * Passes the clicked row's position to selectItem, which looks the entry up in the adapter.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        
        // The toggle draws the drawer icon in place of the up caret. As the drawer listener, it
        // refreshes the options menu on each open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_navigation_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                ActivityCompat.invalidateOptionsMenu(MainActivity.this); // creates call to onPrepareOptionsMenu()

                // Below ICE_CREAM_SANDWICH, the map view is hidden while the drawer is open and
                // shown again on close. The fragment is found by the class-name tag that
                // replaceFragment sets.
                Fragment frag = getSupportFragmentManager().findFragmentByTag("ClinicsMapFragment");

                if (frag != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        frag.getView().setVisibility(View.VISIBLE);
                    }
                }
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                ActivityCompat.invalidateOptionsMenu(MainActivity.this); // creates call to onPrepareOptionsMenu()

                // Hides the soft keyboard when the drawer opens, but only if some view has focus
                // and is attached to a window.
                if (MainActivity.this.getCurrentFocus() != null &&
                        MainActivity.this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                }

                Fragment frag = getSupportFragmentManager().findFragmentByTag("ClinicsMapFragment");

                if (frag != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        frag.getView().setVisibility(View.GONE);
                    }
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        EDPAnalytics.log("user_launched_app", null);

        connectToTapJoy();
        // Runs last, because it may finish this activity and hand over to SessionActivity; on the
        // other branch it starts the menu request.
        checkIfLoggedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the app-wide analytics object from EDPApp whenever this activity is
        // destroyed.
        EDPApp.getAnalytics().destroy();
    }

    private void connectToTapJoy() {
        String tapjoyAppID = "YOUR_TAPJOY_APP_ID";
        String tapjoySecretKey = "YOUR_TAPJOY_SECRET_KEY";
        TapjoyConnect.requestTapjoyConnect(getApplicationContext(), tapjoyAppID, tapjoySecretKey);
    }

    private void checkIfLoggedIn() {
        // A guest who skipped signup gets the menu too; the menu response then hides the account
        // entry and appends a login entry.
        if (EDPApp.hasSkippedSignup() || EDPApp.isAuthenticated()) {
            EDPApp.getApi().menu(sidebarMenuResponseListener, errorResponseListener);
            registerDevice();
        } else {
            // The session screen replaces this one without animation, and finish keeps
            // MainActivity off the back stack.
            Intent intent = new Intent(this, SessionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume as well as at start. With an id already stored, or a guest user, it
        // ends after the Play services check.
        registerDevice();
    }

    @Override
    public int getDialogueLayout() {
        return R.id.alert_container;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an empty back stack and no "ExamsFragment" tag in place switches to
        // ExamsFragment instead of leaving. From the exams page, or with back-stack entries, Back
        // works as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("ExamsFragment");
            final int count = getSupportFragmentManager().getBackStackEntryCount();
            if (frag == null && count == 0) {
                replaceFragment(ExamsFragment.newInstance());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerDevice() {
        // Without Play services, nothing is registered; checkPlayServices may already have shown a
        // dialog or finished the activity.
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(this);
            mRegID = EDPApp.getPrefs().get("registration_id");

            // Only a signed-in user with no stored id is registered; any non-empty saved id skips
            // the GCM call.
            if (TextUtils.isEmpty(mRegID)
                    && EDPApp.isAuthenticated()) {
                registerInBackground();
            }
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Recoverable errors show Play services' own dialog, and other errors finish this
        // activity; both return false, which stops registration.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the clinic list and map actions while the drawer is open. The toggle's
        // invalidateOptionsMenu calls rerun this on each open and close, and the null checks cover
        // menus without those items.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        MenuItem listClinics = menu.findItem(R.id.list_clinics);
        if (listClinics != null)
            listClinics.setVisible(!drawerOpen);

        MenuItem mapClinics = menu.findItem(R.id.map_clinics);
        if (mapClinics != null)
            mapClinics.setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle action buttons
        switch (item.getItemId()) {
            // The home button opens or closes the drawer directly rather than passing through
            // mDrawerToggle.
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void selectItem(int position) {
        // The cast holds because the drawer adapter is only filled with MenuListItem objects.
        MenuListItem menuItem = (MenuListItem) mDrawerList.getItemAtPosition(position);

        if (menuItem != null) {
            String url = menuItem.getUrl();
            String type = menuItem.getType();

            // Known URLs are compared with string resources first, in this order. Only if none
            // matches does the server's type decide: "webview" and "external" open the URL in
            // another app, "view" loads it in CmsPageFragment, and any other type does nothing
            // beyond closing the drawer.
            if (url.equals(getString(R.string.exams_menu_url))) {
                replaceFragment(ExamsFragment.newInstance());
            } else if (url.equals(getString(R.string.account_menu_url))) {
                replaceFragment(AccountFragment.newInstance());
            } else if (url.equals(getString(R.string.clinics_menu_url))) {
                replaceFragment(ClinicsMapFragment.newInstance());
            } else if (url.equals(getString(R.string.logout_menu_url))) {
                logout();
            } else if (url.equals(getString(R.string.language_menu_url))) {
                Intent intent = LanguageSelectionActivity.newIntent(this);
                startActivity(intent);
            } else if (url.equals(getString(R.string.login_menu_url))) {
                // Clearing the skip flag makes checkIfLoggedIn send a guest to SessionActivity and
                // finish this activity.
                EDPAnalytics.log("user_signin", null);
                EDPApp.setSkipSignup(false);
                checkIfLoggedIn();
            } else if (type.equals("webview")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (type.equals("view")) {
                replaceFragment(CmsPageFragment.newInstance(menuItem.getUrl()));
            } else if (type.equals("external")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // The donate event is matched by the entry's display name, not its URL.
                if (menuItem.getName().equals("Donate"))
                    EDPAnalytics.log("menu_donate", null);
                startActivity(intent);
            }

            // The drawer closes after every entry, including those that start another activity.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }


    private void logout() {
        // Local sign-out waits for the server to confirm it. Then prefs are cleared, any Facebook
        // session is closed with its token, and checkIfLoggedIn picks the next screen from the
        // cleared state. On error only a toast appears.
        EDPApp.getApi().logout(new Listener<MessageResponse>() {
            @Override
            public void onResponse(MessageResponse response) {
                EDPAnalytics.log("user_signout", null);
                EDPApp.getPrefs().clear();

                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }

                checkIfLoggedIn();
            }
        }, errorResponseListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void replaceFragment(Fragment newFragment) {
        // Tags each fragment with its simple class name, which onKeyDown and the drawer callbacks
        // look up. No back-stack entry is added. commitAllowingStateLoss lets network callbacks
        // swap fragments after state was saved, at the cost of that swap not being restored.
        String tag = newFragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newFragment, tag)
                .commitAllowingStateLoss();
    }

    private void registerInBackground() {
        // GCM register blocks on the network, so it runs off the main thread; onPostExecute runs
        // on the main thread to start the backend call.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(EDPApp.getContext());
                    }
                    // On IOException mRegID keeps the empty value registerDevice just read, so
                    // onPostExecute sends nothing.
                    mRegID = mGcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + mRegID;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // A failed registration leaves no id, and nothing is sent.
                if (!TextUtils.isEmpty(mRegID)) {
                    sendRegistrationIdToBackend();
                }
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        // The backend replies with its own device token, which is stored under "registration_id";
        // registerDevice treats any non-empty value there as already registered.
        EDPApp.getApi().registerDevice(mRegID, new Listener<DeviceResponse>() {
            @Override
            public void onResponse(DeviceResponse response) {
                EDPApp.getPrefs().set("registration_id", response.getDevice().getDeviceToken());
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse error) {
                Messaging.showToast(error.getMessage());
            }
        });
    }

    @Override
    public void onDashboardErrorResponse(ErrorResponse errorObject) {
        // Dashboard errors about a missing birthdate or BRCA answer open the screen that collects
        // it and show the server message in a modal; other errors only get a toast.
        if (errorObject.isMissingBirthdate()) {
            replaceFragment(AccountFragment.newInstance());
            Messaging.showModal(MainActivity.this,
                    MainActivity.this, null, errorObject.getMessage());
        } else if (errorObject.isMissingBrca()) {
            replaceFragment(BrcaFragment.newInstance());
            Messaging.showModal(MainActivity.this,
                    MainActivity.this, null, errorObject.getMessage());
        } else {
            Messaging.showToast(errorObject.getMessage());
        }
    }


}
