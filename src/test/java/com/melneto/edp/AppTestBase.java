package com.melneto.edp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.backend.BackendServer;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.activities.MainActivity;
import com.melneto.edp.ui.fragments.ExamsFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, started once on a free loopback
 * port; the app reaches it through its base-URL setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowUpActivity.class)
public abstract class AppTestBase {

    /**
     * The system's part of Up, which Robolectric leaves out: navigateUpTo starts the parent the
     * app asked for and finishes the activity, as the task manager does with a standard parent.
     */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        @RealObject
        private Activity mActivity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            mActivity.startActivity(upIntent);
            mActivity.finish();
            return true;
        }
    }

    protected static BackendServer sBackend;
    private static final AtomicInteger sUsers = new AtomicInteger();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (sBackend == null) {
            sBackend = BackendServer.start();
            System.setProperty("edp.api.url", sBackend.getBaseUrl());
        }
    }

    /** Drops the replies still on their way, so that none reaches the next test's screens. */
    @After
    public void dropPendingReplies() {
        requestQueue().cancelAll(request -> true);
    }

    private static RequestQueue requestQueue() {
        return ReflectionHelpers.getField(EDPApp.getApi(), "mRequestQueue");
    }

    /** Runs the main looper until the condition holds (a Volley reply handled), 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the step while the backend holds its replies (it answers under its own lock), then
     * until every request the app has queued is answered: replies that find the screen left.
     */
    protected static void beforeReplies(Runnable step) throws Exception {
        synchronized (sBackend) {
            step.run();
        }
        Set<?> pending = ReflectionHelpers.getField(requestQueue(), "mCurrentRequests");
        waitFor(() -> {
            synchronized (pending) {
                return pending.isEmpty();
            }
        });
    }

    /** The next activity the app asked Android to start, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts of the shown TextViews (buttons included) under a view. */
    protected static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    protected static List<String> shownTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws one frame as the window does on a device: the frame's time is the clock's, so view
     * animations move on with it.
     */
    protected static void drawFrame(View view, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        view.draw(canvas);
    }

    /**
     * Signs a new user up through the app's ApiManager and keeps the session as the sign-up screen
     * does (token, first name); returns the user's email. The password is "secret1".
     */
    protected static String signUp(String firstName) throws Exception {
        String email = "user" + sUsers.incrementAndGet() + "." + System.nanoTime() + "@example.org";
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret1");
        params.put("password_confirmation", "secret1");
        params.put("first_name", firstName);
        params.put("last_name", "Tester");
        final User[] user = new User[1];
        EDPApp.getApi().signUp(params, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                user[0] = response.getUser();
            }
        }, new ErrorListener<ErrorResponse>());
        waitFor(() -> user[0] != null);
        EDPApp.getPrefs().set("token", user[0].getToken());
        EDPApp.getPrefs().set("first_name", user[0].getFirstName());
        return email;
    }

    /**
     * The drawer of a launched MainActivity, once its menu and the exams page (or the form its
     * dashboard error opens) have loaded: a user picks a page after the first one is shown.
     */
    protected static ListView loadedDrawer(MainActivity activity) throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        waitFor(() -> {
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return page != null && (!(page instanceof ExamsFragment)
                    || ((ExamsFragment) page).getListAdapter() != null);
        });
        return drawer;
    }

    /** The signed-in account as the backend has it now, read through the app's ApiManager. */
    protected static User account() throws Exception {
        final User[] user = new User[1];
        EDPApp.getApi().account(new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                user[0] = response.getUser();
            }
        }, new ErrorListener<ErrorResponse>());
        waitFor(() -> user[0] != null);
        return user[0];
    }

    /** Saves a birthdate (yyyy-MM-dd) and a BRCA answer on the signed-in account. */
    protected static void completeProfile(String birthdate, String brca) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("birthdate", birthdate);
        params.put("brca_positive", brca);
        final boolean[] done = new boolean[1];
        EDPApp.getApi().accountUpdate(params, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                done[0] = true;
            }
        }, new ErrorListener<ErrorResponse>());
        waitFor(() -> done[0]);
    }

    /** Taps the action bar's Up arrow: the activity leaves for MainActivity, its manifest parent. */
    protected static void assertUpGoesToMain(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
