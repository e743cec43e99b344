/*
 * Exercises a signed-in user's profile screens against the backend: the account page reached from
 * the main drawer, the BRCA page, and the standalone more-about-you activity. Each test signs up
 * and completes a profile through base-class helpers, drives views directly, and waits for
 * asynchronous replies with waitFor. It then reads the saved result back from the account. The
 * helpers at the end open MainActivity on a chosen drawer entry, return the fragment in the
 * content frame, type into and read text fields, and format a date the way the screens show it.
 */
package com.melneto.edp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.activities.MainActivity;
import com.melneto.edp.ui.activities.MoreAboutYouActivity;
import com.melneto.edp.ui.fragments.AccountFragment;
import com.melneto.edp.ui.fragments.BrcaFragment;
import com.melneto.edp.ui.fragments.ExamsFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestBase {

    /**
     * The drawer's profile page loads the account; edited names, email, password,
     * birthdate (picker), history and BRCA are saved and the exams page follows.
     */
    @Test
    public void accountEditsAreSaved() throws Exception {
        signUp("Mia");
        completeProfile("1980-03-15", "No");
        // Tapping the entry whose url is "account" puts the account page in the content frame; its
        // fields fill only once the account reply arrives, hence the wait on the first name.
        MainActivity activity = openDrawerItem("account");
        waitFor(() -> "Mia".equals(text(activity, R.id.text_first_name)));
        // GregorianCalendar months are zero-based, so month 2 is March, matching the 1980-03-15
        // given to completeProfile.
        assertEquals(longDate(activity, 1980, 2, 15), text(activity, R.id.text_birthdate));
        assertTrue(((RadioButton) activity.findViewById(R.id.brca_no)).isChecked());

        // System.nanoTime makes the address new on every run, so an earlier run's account cannot
        // clash with it.
        String email = "mira." + System.nanoTime() + "@example.org";
        type(activity, R.id.text_first_name, "Mira");
        type(activity, R.id.text_last_name, "Stone");
        type(activity, R.id.text_email, email);
        type(activity, R.id.text_password, "secret22");
        type(activity, R.id.text_confirm_password, "secret22");
        activity.findViewById(R.id.button_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June, which the account must later report as 1975-06-20; the positive-button
        // click applies the date as a user's tap would.
        picker.updateDate(1975, 5, 20);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.has_history_mother).performClick();
        activity.findViewById(R.id.brca_yes).performClick();
        activity.findViewById(R.id.button_save).performClick();
        waitFor(() -> front(activity) instanceof ExamsFragment);

        User user = account();
        // Joining the fields into one string shows every mismatch in a single failure message.
        assertEquals("Mira Stone " + email + " 1975-06-20 Yes", user.getFirstName() + " " + user.getLastName()
                + " " + user.getEmail() + " " + user.getBirthdate() + " " + user.getBRCAPositive());
        assertTrue(user.hasHistoryMother() && !user.hasHistoryMe());
        assertEquals("Mira", EDPApp.getPrefs().get("first_name"));
        // The one-element array lets the anonymous listener set a flag that the lambda below can
        // read; a sign-in with the new email and password proves that both reached the backend.
        final boolean[] signedIn = new boolean[1];
        EDPApp.getApi().signIn(email, "secret22", new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                signedIn[0] = true;
            }
        }, new ErrorListener<ErrorResponse>());
        // The sign-in reply arrives asynchronously, so the flag is polled rather than checked
        // once.
        waitFor(() -> signedIn[0]);
    }

    /** Field errors come back as one bulleted modal and nothing is saved. */
    @Test
    public void accountFieldErrorsShowBulletedModal() throws Exception {
        String email = signUp("Noor");
        completeProfile("1980-03-15", "No");
        MainActivity activity = openDrawerItem("account");
        waitFor(() -> "Noor".equals(text(activity, R.id.text_first_name)));
        // Two problems are made at once, a malformed email and a confirmation that differs by one
        // digit, so that both must land in the same modal.
        type(activity, R.id.text_email, "not-an-email");
        type(activity, R.id.text_password, "secret22");
        type(activity, R.id.text_confirm_password, "secret23");
        activity.findViewById(R.id.button_save).performClick();
        View alerts = activity.findViewById(R.id.alert_container);
        waitFor(() -> !shownTexts(alerts).isEmpty());

        List<String> texts = shownTexts(alerts);
        assertEquals("Please review the problems below:", texts.get(0));
        // Each error becomes one bullet line ending in a newline, the email error before the
        // password one.
        assertEquals("\u2022 email is invalid\n\u2022 password_confirmation doesn't match password\n", texts.get(1));
        // The account still has the signed-up email, so the failed save changed nothing.
        assertEquals(email, account().getEmail());
    }

    /**
     * A missing BRCA answer opens the BRCA page with the backend's modal; "more info"
     * shows its modal; continue saves the choice and the exams page follows.
     */
    @Test
    public void brcaContinueSavesChoice() throws Exception {
        signUp("Olga");
        // A null BRCA answer leaves the profile without one, and MainActivity then shows the BRCA
        // page along with the backend's prompt.
        completeProfile("1980-03-15", null);
        // With a null url no drawer entry is tapped, and the helper only waits for the drawer.
        MainActivity activity = openDrawerItem(null);
        View alerts = activity.findViewById(R.id.alert_container);
        waitFor(() -> front(activity) instanceof BrcaFragment && !shownTexts(alerts).isEmpty());
        assertTrue(shownTexts(alerts).contains(
                "Please answer the BRCA question so we can work out your exam schedule."));
        // Waits for the loading dialog to close before the page's buttons are used.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.more_info).performClick();
        assertTrue(shownTexts(alerts).contains("What is BRCA?"));
        activity.findViewById(R.id.brca_unsure).performClick();
        activity.findViewById(R.id.button_continue).performClick();
        waitFor(() -> front(activity) instanceof ExamsFragment);
        assertEquals("Not Sure", account().getBRCAPositive());
    }

    /** The BRCA page is preset from the account; skip saves "Skipped" and shows the exams. */
    @Test
    public void brcaPresetAndSkip() throws Exception {
        signUp("Pia");
        completeProfile("1980-03-15", "Yes");
        MainActivity activity = openDrawerItem(null);
        // The BRCA page is swapped in directly under its tag, and idle lets the commit run before
        // its views are read.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, BrcaFragment.newInstance(), "BrcaFragment").commit();
        idle();
        // The Yes radio comes from the account saved as "Yes" and is checked only after the reply
        // arrives.
        waitFor(() -> ((RadioButton) activity.findViewById(R.id.brca_yes)).isChecked());

        activity.findViewById(R.id.button_skip).performClick();
        waitFor(() -> front(activity) instanceof ExamsFragment);
        assertEquals("Skipped", account().getBRCAPositive());
    }

    /**
     * When the account fails to load (a session the backend no longer knows), save,
     * skip and continue wait for it and send nothing.
     */
    @Test
    public void formsWaitForTheAccount() throws Exception {
        signUp("Tia");
        completeProfile("1980-03-15", "No");
        MainActivity activity = openDrawerItem(null);
        // Replacing the token after the drawer has loaded makes each later account load fail,
        // which is the state these forms must cope with.
        EDPApp.getPrefs().set("token", "expired");
        for (Fragment form : new Fragment[] {AccountFragment.newInstance(), BrcaFragment.newInstance()}) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, form).commit();
            idle();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Each form has only some of these three buttons, so a missing id is skipped and every
            // button that exists is clicked.
            for (int id : new int[] {R.id.button_save, R.id.button_skip, R.id.button_continue}) {
                View button = form.getView().findViewById(id);
                if (button != null) {
                    button.performClick();
                }
            }
            idle();
            // assertSame proves the very same form is still in front, so no click replaced it with
            // another page.
            assertSame(form, front(activity));
        }
    }

    /**
     * Started by intent with a signed-in user, it loads the account and shows the
     * "more about you" form for it, also when turned or left before the account came; an edit
     * outlives a turn; a failed load closes the spinner; with nobody signed in it closes.
     */
    @Test
    public void moreAboutYouActivityLoadsAccount() throws Exception {
        signUp("Rita");
        completeProfile("1980-03-15", "Not Sure");
        ActivityController<MoreAboutYouActivity> controller = Robolectric.buildActivity(MoreAboutYouActivity.class);
        ActivityController<MoreAboutYouActivity> stopped = Robolectric.buildActivity(MoreAboutYouActivity.class);
        // beforeReplies runs these steps before backend replies are handled, so one activity is
        // recreated and the other stopped while the account request is still pending.
        beforeReplies(() -> {
            controller.setup().recreate();
            stopped.setup().pause().stop();
        });
        MoreAboutYouActivity activity = controller.get();
        // The form fragment is looked up by its tag and its birthdate view checked, since both
        // appear only after the account arrives.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("moreaboutyou") != null
                && activity.findViewById(R.id.text_birthdate) != null);
        idle();
        assertEquals(longDate(activity, 1980, 2, 15), text(activity, R.id.text_birthdate));
        assertTrue(((RadioButton) activity.findViewById(R.id.brca_unsure)).isChecked());
        activity.findViewById(R.id.has_history_sister).performClick();
        // Recreating after the tap checks that the ticked sister box survives the activity being
        // rebuilt.
        controller.recreate();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.has_history_sister)).isChecked());

        // An unknown token makes the load fail; the test only needs the spinner dialog to close.
        EDPApp.getPrefs().set("token", "expired");
        Robolectric.buildActivity(MoreAboutYouActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Clearing the prefs signs the user out, and the activity then finishes at once.
        EDPApp.getPrefs().clear();
        MoreAboutYouActivity guest = Robolectric.buildActivity(MoreAboutYouActivity.class).setup().get();
        assertTrue(guest.isFinishing());
    }

    /** A signed-in user's MainActivity; the drawer entry with this url is tapped when given. */
    private static MainActivity openDrawerItem(String url) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = loadedDrawer(activity);
        // The url check sits in the loop condition, so a null url skips the loop; a matching entry
        // is clicked with i as both position and id.
        for (int i = 0; url != null && i < drawer.getAdapter().getCount(); i++) {
            if (url.equals(((MenuListItem) drawer.getAdapter().getItem(i)).getUrl())) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Runs the work posted by the click so the chosen page is in the content frame before the
        // test uses it.
        idle();
        return activity;
    }

    private static Fragment front(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String longDate(Activity activity, int year, int month, int day) {
        // Formats with the LONG style in the activity's configured locale, as the birthdate field
        // shows it, so the expected text follows whatever locale the test runs in.
        return DateFormat.getDateInstance(DateFormat.LONG, activity.getResources().getConfiguration().locale)
                .format(new GregorianCalendar(year, month, day).getTime());
    }

}
