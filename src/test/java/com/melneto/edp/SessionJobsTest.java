/*
 * Walks a signed-out user's session flows against the backend. These cover the launch redirect and
 * splash slideshow, skipping sign-up as a guest, email sign-up with field errors, and the
 * more-about-you form. They also cover email login (including a reply that arrives after its
 * screen is gone), a language saved on the account, forgotten password and Facebook login.
 * Activities are built by hand: when the app asks to start one, the test takes that intent from
 * nextStarted and builds it, so each flow moves one screen at a time. Because a login can switch
 * the app to French, the default locale is saved before each test and put back after it.
 */
package com.melneto.edp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.KenBurnsView;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.activities.MainActivity;
import com.melneto.edp.ui.activities.SessionActivity;
import com.melneto.edp.ui.fragments.BrcaSelectorFragment;
import com.melneto.edp.ui.fragments.LoginFragment;
import com.melneto.edp.ui.fragments.MoreAboutYouFragment;
import com.melneto.edp.ui.fragments.SignUpFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session jobs: launch, skip, email sign-up, more about you, email login,
 * forgot password and Facebook login, each started from the screen the user starts it on.
 */
public class SessionJobsTest extends AppTestBase {

    private Locale mLocale;

    @Before
    public void keepLocale() {
        mLocale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /** The launcher opens MainActivity, which sends a new user to the splash and its blurbs. */
    @Test
    public void launchShowsSplashWithBlurbPerImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // A new user has no session, so MainActivity finishes and asks for SessionActivity, which
        // startNext then builds and checks.
        assertTrue(main.isFinishing());
        SessionActivity splash = startNext(SessionActivity.class);
        assertTrue(shownTexts(splash).containsAll(
                Arrays.asList("Log in", "Log in with Facebook", "Sign up with email", "Skip")));

        String[] blurbs = context.getResources().getStringArray(R.array.splash_text);
        TextView blurb = (TextView) splash.findViewById(R.id.splash_info);
        KenBurnsView images = (KenBurnsView) splash.findViewById(R.id.splash_images);
        // The blurb's fade and text swap run on the main looper, so frames are drawn and time
        // advanced to let them happen.
        fadeBlurb(splash);  // the first frame shows the first image
        assertEquals(blurbs[0], blurb.getText().toString());
        // The loop runs one step past the last blurb, and index % length brings it back to blurb
        // 0, so the slideshow must wrap. With three blurbs, indexes 1, 2 and 3 expect blurbs 1, 2
        // and 0.
        for (int index = 1; index <= blurbs.length; index++) {
            images.next();  // the slideshow's next image, as its frames do every 8 s
            images.onImageChanged();
            fadeBlurb(splash);
            assertEquals(blurbs[index % blurbs.length], blurb.getText().toString());
        }
    }

    /** Skip makes a guest: drawer without the account entry and Log in last, guest dashboard. */
    @Test
    public void skipOpensGuestDashboardAndSignUpNowReturnsToSplash() throws Exception {
        SessionActivity splash = launchSplash();
        click(splash, R.id.button_skip_sign_up);
        // Skipping sets the skip flag and finishes the splash before MainActivity is asked for.
        assertTrue(EDPApp.hasSkippedSignup());
        assertTrue(splash.isFinishing());
        MainActivity main = startNext(MainActivity.class);

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        waitFor(() -> drawer.getAdapter() != null);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            urls.add(((MenuListItem) drawer.getAdapter().getItem(i)).getUrl());
        }
        assertFalse(urls.contains("account"));
        // A guest's drawer has seven entries, and the last one, index 6, is the login entry.
        assertEquals(7, urls.size());
        MenuListItem last = (MenuListItem) drawer.getAdapter().getItem(6);
        assertEquals("login", last.getUrl());
        assertEquals("Log in", last.getName());

        // The dashboard fragment is found by its tag; its list adapter is set asynchronously,
        // hence the wait.
        ListFragment exams = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("ExamsFragment");
        waitFor(() -> exams.getListAdapter() != null);
        // Gives the new list time to lay out its rows, so their texts can be read.
        settle();
        List<String> texts = shownTexts(exams.getListView());
        assertTrue(texts.get(0).startsWith("Your breast health plan"));
        assertTrue(texts.containsAll(Arrays.asList("Breast Self-Exam", "Clinical Breast Exam", "Mammogram")));
        assertEquals(4, exams.getListAdapter().getCount());
        exams.getListView().setSelection(exams.getListView().getCount() - 1);  // scrolls to the footer
        settle();

        // The footer's sign-up button clears the skip flag, finishes the main screen, and asks for
        // the splash again.
        click(main, R.id.button_sign_up_now);
        assertFalse(EDPApp.hasSkippedSignup());
        assertTrue(main.isFinishing());
        startNext(SessionActivity.class);
    }

    /** Email sign-up; differing passwords come back as a bulleted modal, then it goes through. */
    @Test
    public void emailSignUpShowsFieldErrorsThenStoresSession() throws Exception {
        SessionActivity splash = launchSplash();
        String email = "signup." + System.nanoTime() + "@example.org";
        // The confirmation secret2 differs from the secret1 password that fillSignUp always types,
        // so the first save must fail.
        fillSignUp(splash, "Ann", email, "secret2");
        ViewGroup alerts = (ViewGroup) splash.findViewById(R.id.alert_container);
        // One child in the alert container means exactly one modal, which holds the heading and
        // the bullet list read below.
        waitFor(() -> alerts.getChildCount() == 1);
        List<String> modal = shownTexts(alerts);
        assertEquals("Please review the problems below:", modal.get(0));
        assertEquals("\u2022 password_confirmation doesn't match password\n", modal.get(1));
        // The failed save leaves the sign-up form in place.
        assertTrue(content(splash) instanceof SignUpFragment);

        ((TextView) splash.findViewById(R.id.text_confirm_password)).setText("secret1");
        click(splash, R.id.button_email_sign_up);
        waitFor(() -> content(splash) instanceof MoreAboutYouFragment);
        // A non-empty token and the stored first name show that the session was kept after the
        // successful sign-up.
        assertFalse(EDPApp.getToken().isEmpty());
        assertEquals("Ann", EDPApp.getPrefs().get("first_name"));
    }

    /** Birthdate picker, history boxes and the BRCA child selector are saved on the account. */
    @Test
    public void moreAboutYouSavesProfileAndOpensMain() throws Exception {
        SessionActivity splash = launchSplash();
        fillSignUp(splash, "Bea", "more." + System.nanoTime() + "@example.org", "secret1");
        waitFor(() -> content(splash) instanceof MoreAboutYouFragment);

        click(splash, R.id.button_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 4 is May; the field shows May 20, 1975 and
        // the account stores 1975-05-20.
        picker.updateDate(1975, 4, 20);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("May 20, 1975", ((TextView) splash.findViewById(R.id.text_birthdate)).getText().toString());
        click(splash, R.id.has_history_mother);
        click(splash, R.id.has_history_sister);
        // The BRCA choice sits in a child fragment of the content fragment, so it is found through
        // the child fragment manager.
        Fragment brca = content(splash).getChildFragmentManager().findFragmentById(R.id.brca_selector);
        assertTrue(brca instanceof BrcaSelectorFragment);
        brca.getView().findViewById(R.id.brca_yes).performClick();
        click(splash, R.id.button_save);

        // The save reply starts MainActivity asynchronously, so the started intent is polled for.
        Intent next = waitForStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        User user = account();
        assertEquals("1975-05-20", user.getBirthdate());
        assertTrue(user.hasHistoryMother() && user.hasHistorySister());
        assertFalse(user.hasHistoryMe() || user.hasHistoryDaughter());
        assertEquals("Yes", user.getBRCAPositive());
    }

    /**
     * Email login; a reply after the screen was left keeps the session; a wrong password
     * toasts the backend's message; an account without a saved locale gets the app's locale sent.
     */
    @Test
    public void emailLoginStoresSessionAndSendsLocale() throws Exception {
        String email = signUp("Cleo");
        // Clearing prefs drops the session created by sign-up, so the login below starts signed
        // out.
        EDPApp.getPrefs().clear();
        // a login screen left before the reply: the session is kept and nothing is started
        ActivityController<SessionActivity> left = Robolectric.buildActivity(SessionActivity.class).setup();
        click(left.get(), R.id.button_login);
        // The login is sent and the screen destroyed before any reply is handled; the late reply
        // must still store the session but start nothing.
        beforeReplies(() -> {
            logIn(left.get(), email, "secret1");
            left.pause().stop().destroy();
        });
        assertTrue(EDPApp.isAuthenticated());
        assertNull(nextStarted());
        // Signs out again so the splash below starts without the session kept above.
        EDPApp.getPrefs().clear();

        SessionActivity splash = launchSplash();
        click(splash, R.id.button_login);

        // A wrong password shows the backend's message as a toast and leaves the login form in
        // place.
        logIn(splash, email, "wrong-password");
        waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(splash) instanceof LoginFragment);

        logIn(splash, email, "secret1");
        Intent next = waitForStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(EDPApp.getToken().isEmpty());
        assertEquals("Cleo", EDPApp.getPrefs().get("first_name"));
        // The expected value is the current default locale in the same string form the app stores.
        String sent = LocaleManager.localeToString(Locale.getDefault());
        User user = account();
        // Polls up to 50 times, 20 ms apart, or about one second, until the account reports a
        // saved locale.
        for (int tries = 0; tries < 50 && !user.hasPreferredLocale(); tries++) {
            Thread.sleep(20);  // the locale update and this check may reach the backend in any order
            user = account();
        }
        assertTrue(user.hasPreferredLocale());
        assertEquals(sent, LocaleManager.localeToString(user.getPreferredLocale()));
    }

    /**
     * An account that saved "fr" gets French on login, and the login goes on to main alone
     * (the splash being left is not relaunched for the new language).
     */
    @Test
    public void emailLoginAppliesSavedLocale() throws Exception {
        String email = signUp("Dora");
        // Setting the pref and then calling updateLocale saves "fr" on the account; clearing prefs
        // afterwards signs out while the account keeps "fr".
        EDPApp.getPrefs().set("locale", "fr");
        final boolean[] saved = new boolean[1];
        EDPApp.getApi().updateLocale(new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                saved[0] = true;
            }
        }, new ErrorListener<ErrorResponse>());
        waitFor(() -> saved[0]);
        EDPApp.getPrefs().clear();

        SessionActivity splash = launchSplash();
        click(splash, R.id.button_login);
        logIn(splash, email, "secret1");
        List<String> started = new ArrayList<>();
        // Every started intent is drained on each poll, so the list shows whether anything besides
        // MainActivity was started, such as a relaunched splash.
        waitFor(() -> {
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
                started.add(intent.getComponent().getClassName());
            }
            return started.contains(MainActivity.class.getName());
        });
        // Exactly one start, MainActivity: applying the saved language does not restart the
        // splash.
        assertEquals(Collections.singletonList(MainActivity.class.getName()), started);
        assertEquals("fr", EDPApp.getPrefs().get("locale"));
        assertEquals("fr", Locale.getDefault().getLanguage());
        // A string read through the left splash is already French, so the app's resources switched
        // along with the default locale.
        assertEquals("Mes examens", splash.getString(R.string.title_dashboard));
    }

    /** Forgot password toasts the backend's message for a known and an unknown email. */
    @Test
    public void forgotPasswordToastsMessageForKnownAndUnknownEmail() throws Exception {
        String email = signUp("Eva");
        EDPApp.getPrefs().clear();
        SessionActivity splash = launchSplash();
        click(splash, R.id.button_login);

        ((TextView) splash.findViewById(R.id.text_email)).setText(email);
        click(splash, R.id.forgot_password);
        String sent = "Instructions to reset your password have been sent to " + email + ".";
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) splash.findViewById(R.id.text_email)).setText("nobody." + System.nanoTime() + "@example.org");
        click(splash, R.id.forgot_password);
        waitFor(() -> "No account was found for that email address.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Facebook login from the splash; a profile without birthdate goes to more about you; once
     * it has one, a login from the login screen goes to main.
     */
    @Test
    public void facebookLoginAsksForProfileThenOpensMain() throws Exception {
        SessionActivity splash = launchSplash();
        click(splash, R.id.button_facebook_login);
        // A Facebook login from the splash creates a session without a birthdate, so the
        // more-about-you form opens with the placeholder text.
        waitFor(() -> content(splash) instanceof MoreAboutYouFragment);
        assertFalse(EDPApp.getToken().isEmpty());
        assertEquals("Birthdate not set", ((TextView) splash.findViewById(R.id.text_birthdate)).getText().toString());

        // Once the profile has a birthdate and the prefs are cleared, the same login from the
        // login screen skips the form and starts MainActivity.
        completeProfile("1980-03-15", "No");
        EDPApp.getPrefs().clear();
        SessionActivity again = launchSplash();
        click(again, R.id.button_login);
        click(again, R.id.button_facebook_login);
        Intent next = waitForStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertFalse(EDPApp.getToken().isEmpty());
    }

    private static SessionActivity launchSplash() {
        SessionActivity splash = Robolectric.buildActivity(SessionActivity.class).setup().get();
        // Runs pending main-looper work so the splash's first fragment is in place before the test
        // uses it.
        idle();
        return splash;
    }

    /** Builds the activity the app asked to start next, which must be of the given class. */
    private static <T extends Activity> T startNext(Class<T> activityClass) {
        Intent intent = nextStarted();
        assertNotNull(intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent, so any extras it set carry over, and
        // then the looper is idled.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent waitForStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The lambda stores each polled intent in the array, so the first non-null one is returned
        // without calling nextStarted again.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here; idle then runs whatever the click posted.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the sign-up form from the splash, fills it (password "secret1") and taps save. */
    private static void fillSignUp(Activity splash, String firstName, String email, String confirmation) {
        // The first click opens the sign-up form, and the second click on the same id submits it.
        click(splash, R.id.button_email_sign_up);
        ((TextView) splash.findViewById(R.id.text_first_name)).setText(firstName);
        ((TextView) splash.findViewById(R.id.text_last_name)).setText("Tester");
        ((TextView) splash.findViewById(R.id.text_email)).setText(email);
        ((TextView) splash.findViewById(R.id.text_password)).setText("secret1");
        ((TextView) splash.findViewById(R.id.text_confirm_password)).setText(confirmation);
        click(splash, R.id.button_email_sign_up);
    }

    private static void logIn(Activity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.text_email)).setText(email);
        ((TextView) activity.findViewById(R.id.text_password)).setText(password);
        click(activity, R.id.button_login);
    }


    /** Draws frames while the blurb fades out (its text swapped at the end) and back in. */
    private static void fadeBlurb(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window gives a canvas that the whole screen can be drawn onto
        // frame by frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Three rounds of drawing a frame and advancing the looper 1.1 s give the fade-out, the
        // text swap at its end, and the fade-in time to finish.
        for (int frame = 0; frame < 3; frame++) {
            drawFrame(screen, canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    /** Lets the screen lay out rows of a list that just got its adapter. */
    private static void settle() {
        // 100 ms of looper time lets pending layout and posted work run before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
