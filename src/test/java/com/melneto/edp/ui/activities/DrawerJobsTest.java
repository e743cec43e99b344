package com.melneto.edp.ui.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melneto.edp.AppTestBase;
import com.melneto.edp.EDPApp;
import com.melneto.edp.R;
import com.melneto.edp.ui.fragments.AccountFragment;
import com.melneto.edp.ui.fragments.ClinicsMapFragment;
import com.melneto.edp.ui.fragments.CmsPageFragment;
import com.melneto.edp.ui.fragments.ExamsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The navigation drawer of MainActivity. */
public class DrawerJobsTest extends AppTestBase {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ListView mDrawer;

    /** Launches MainActivity; the user opens the drawer once the exams page has loaded. */
    private void launch() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        showMenu();
        waitFor(this::examsShown);
    }

    private boolean examsShown() {
        return page() instanceof ExamsFragment && ((ExamsFragment) page()).getListAdapter() != null;
    }

    private void showMenu() throws Exception {
        mActivity = mController.get();
        mDrawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        waitFor(() -> mDrawer.getAdapter() != null);
    }

    private Fragment page() {
        idle();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tap(int position) {
        mDrawer.performItemClick(null, position, position);
        idle();
    }

    /**
     * Signed in: the backend menu's rows with their ic_ icons plus Log out; the exams page
     * selected on a fresh start (launch waits for it) but not on recreation; each kind of entry
     * opens its page, activity or ACTION_VIEW intent; back on another page returns to the exams
     * page; Donate logs menu_donate.
     */
    @Test
    public void drawerOpensEachKindOfEntry() throws Exception {
        signUp("Dora");
        completeProfile("1980-01-01", "No");
        launch();

        ListAdapter adapter = mDrawer.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, mDrawer);
            names.add(((TextView) row.findViewById(R.id.menu_item_name)).getText().toString());
            assertNotNull(names.get(i), ((ImageView) row.findViewById(R.id.menu_image)).getDrawable());
        }
        assertEquals(Arrays.asList("About", "My exams", "My profile", "Find a clinic", "Language",
                "Resources", "Donate", "Log out"), names);

        tap(2);
        assertTrue(page() instanceof AccountFragment);
        mController.recreate();
        showMenu();
        assertTrue(page() instanceof AccountFragment);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        waitFor(this::examsShown);

        tap(3);
        assertTrue(page() instanceof ClinicsMapFragment);
        tap(0);
        assertTrue(page() instanceof CmsPageFragment);

        tap(4);
        assertEquals(LanguageSelectionActivity.class.getName(),
                nextStarted().getComponent().getClassName());

        tap(5);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/resources", view.getDataString());

        tap(6);
        view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/donate", view.getDataString());
        waitFor(() -> loggedEvents().contains("\"menu_donate\""));
    }

    /** Guest: the appended Log in entry clears the skip flag and opens the splash. */
    @Test
    public void guestLogInEntryOpensSplash() throws Exception {
        EDPApp.setSkipSignup(true);
        launch();

        ListAdapter adapter = mDrawer.getAdapter();
        int last = adapter.getCount() - 1;
        View row = adapter.getView(last, null, mDrawer);
        assertEquals("Log in", ((TextView) row.findViewById(R.id.menu_item_name)).getText().toString());

        tap(last);
        assertFalse(EDPApp.hasSkippedSignup());
        assertEquals(SessionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /**
     * The events Mixpanel has queued for sending, read from its own database (the library is
     * offline here and offers no other view of them), as one string.
     */
    private static String loggedEvents() {
        File file = EDPApp.getContext().getDatabasePath("mixpanel");
        if (!file.exists()) {
            return "";
        }
        StringBuilder events = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                events.append(cursor.getString(0));
            }
        } catch (SQLiteException e) {
            // Mixpanel's worker thread is still creating or writing it: look again later
        }
        return events.toString();
    }
}
