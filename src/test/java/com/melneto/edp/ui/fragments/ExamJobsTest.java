package com.melneto.edp.ui.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melneto.edp.AppTestBase;
import com.melneto.edp.EDPApp;
import com.melneto.edp.R;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.activities.DetailActivity;
import com.melneto.edp.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, the exam detail and the reminder settings. */
public class ExamJobsTest extends AppTestBase {

    private static final String BIRTHDATE = "1980-01-01";

    /** MainActivity as launched, once its page is shown (and loaded, for exams). */
    private MainActivity launchMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> page(main) != null && (!(page(main) instanceof ExamsFragment)
                || ((ListFragment) page(main)).getListAdapter() != null));
        return main;
    }

    private static Fragment page(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the dashboard again from the drawer and turns the screen before the reply. */
    private static MainActivity reopenDashboardAndTurn(ActivityController<MainActivity> controller)
            throws Exception {
        beforeReplies(() -> {
            ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
            controller.recreate();
        });
        return controller.get();
    }

    /** Taps the dashboard row of the exam type (rows follow the heading in type order). */
    private static Intent tapExam(MainActivity main, int typeId) {
        ListView list = ((ListFragment) page(main)).getListView();
        list.performItemClick(null, typeId + 1, typeId + 1);
        return nextStarted();
    }

    /** Opens the exam's detail as the dashboard does: launch, tap the row, start what it asks for. */
    private DetailActivity openDetail(MainActivity main, int typeId) throws Exception {
        return Robolectric.buildActivity(DetailActivity.class, tapExam(main, typeId)).setup().get();
    }

    /** Picks a date in the latest date picker and waits for the screen the app then starts. */
    private static Intent pick(DatePickerDialog dialog, LocalDate date) throws Exception {
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** A date as the app writes it in headings (DateFormat.LONG). */
    private static String longDate(LocalDate date) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                .format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /** A date as the backend writes it in its English labels. */
    private static String backendDate(LocalDate date) {
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.ENGLISH));
    }

    /**
     * Heading "<first name>, <type text> <date>" from the first exam, the three exams, the
     * history footer; tapping an exam opens DetailActivity with that exam. Turned before the
     * menu or the dashboard came, it loads anew.
     */
    @Test
    public void dashboardShowsExamsAndOpensDetail() throws Exception {
        signUp("Ann");
        completeProfile(BIRTHDATE, "No");
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class);
        beforeReplies(() -> turned.setup().recreate());
        MainActivity main = reopenDashboardAndTurn(turned);
        waitFor(() -> page(main) instanceof ListFragment
                && ((ListFragment) page(main)).getListAdapter() != null);
        ListView list = ((ListFragment) page(main)).getListView();
        List<String> texts = shownTexts(list);

        String heading = "Ann, your next breast self exam is due "
                + longDate(LocalDate.now().plusMonths(1));
        assertTrue(texts.toString(), texts.contains(heading));
        assertTrue(texts.toString(), texts.containsAll(
                Arrays.asList("Breast Self-Exam", "Clinical Breast Exam", "Mammogram")));
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.button_exam_history).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.button_no_exam_history).getVisibility());

        Intent detail = tapExam(main, 2);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Mammogram", ((Exam) detail.getSerializableExtra("exam")).getExamTypeLabel());
    }

    /**
     * Errors: missing_birthdate opens the profile page, missing_brca the BRCA page, each with
     * the backend's message in a modal, also when turned before the error came.
     */
    @Test
    public void dashboardErrorsOpenTheMissingForm() throws Exception {
        signUp("Bea");
        ActivityController<MainActivity> turned =
                Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> page(turned.get()) instanceof AccountFragment);
        MainActivity main = reopenDashboardAndTurn(turned);
        assertTrue(page(main) instanceof AccountFragment);
        assertTrue(shownTexts(main.findViewById(R.id.alert_container))
                .contains("Please add your birthdate so we can work out your exam schedule."));

        completeProfile(BIRTHDATE, "");
        main = launchMain(null);
        assertTrue(page(main) instanceof BrcaFragment);
        assertTrue(shownTexts(main.findViewById(R.id.alert_container))
                .contains("Please answer the BRCA question so we can work out your exam schedule."));
    }

    /**
     * Header and learn-more text by type; learn more, clinics and reminders open their pages
     * (back returns to the exam).
     */
    @Test
    public void detailShowsExamAndOpensItsPages() throws Exception {
        signUp("Cat");
        completeProfile(BIRTHDATE, "No");
        DetailActivity detail = openDetail(launchMain(null), 1);
        assertTrue(shownTexts(detail).contains(
                "Cat, your next clinical breast exam is due "
                + longDate(LocalDate.now().plusMonths(12))));
        assertTrue(shownTexts(detail).contains("What happens at a clinical breast exam."));

        detail.findViewById(R.id.button_learn_more).performClick();
        // the exam's own title is the page's name too: wait for the page itself to load
        waitFor(() -> page(detail) instanceof CmsPageFragment
                && ((CmsPageFragment) page(detail)).getListAdapter() != null);
        assertEquals("Clinical Breast Exam", detail.getSupportActionBar().getTitle());
        detail.onBackPressed();
        assertTrue(page(detail) instanceof ExamDetailFragment);

        detail.findViewById(R.id.button_clinics).performClick();
        assertTrue(page(detail) instanceof ClinicsMapFragment);
        detail.onBackPressed();

        detail.findViewById(R.id.button_notifications).performClick();
        assertTrue(page(detail) instanceof ReminderSettingsFragment);
        assertUpGoesToMain(detail);
    }

    /**
     * Logging completion (picker capped at today) and rescheduling (picker at the scheduled
     * date) update the exam on the backend and go back to MainActivity, whose dashboard shows the
     * next clinical exam one interval after the logged date and the mammogram's new date.
     */
    @Test
    public void logAndRescheduleUpdateTheDashboard() throws Exception {
        signUp("Dee");
        completeProfile(BIRTHDATE, "No");
        DetailActivity detail = openDetail(launchMain(null), 1);
        detail.findViewById(R.id.button_log_exam).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalDate.now(), Instant.ofEpochMilli(dialog.getDatePicker().getMaxDate())
                .atZone(ZoneId.systemDefault()).toLocalDate());
        LocalDate done = LocalDate.now().minusMonths(2);
        Intent back = pick(dialog, done);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(detail.isFinishing());

        detail = openDetail(launchMain(back), 2);
        detail.findViewById(R.id.button_scheduled_date).performClick();
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalDate.now().plusMonths(12), LocalDate.of(dialog.getDatePicker().getYear(),
                dialog.getDatePicker().getMonth() + 1, dialog.getDatePicker().getDayOfMonth()));
        LocalDate scheduled = LocalDate.now().plusMonths(12).plusDays(10);
        back = pick(dialog, scheduled);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        List<String> texts = shownTexts(((ListFragment) page(launchMain(back))).getListView());
        assertTrue(texts.toString(),
                texts.contains("Recommended by " + backendDate(done.plusMonths(12))));
        assertTrue(texts.toString(), texts.contains("Scheduled for " + backendDate(scheduled)));
    }

    /** A guest tapping an exam gets its learn-more CMS page instead of the detail. */
    @Test
    public void guestDetailIsTheLearnMorePage() throws Exception {
        EDPApp.setSkipSignup(true);
        DetailActivity detail = openDetail(launchMain(null), 0);
        assertTrue(page(detail) instanceof CmsPageFragment);
        waitFor(() -> "Breast Self-Exam".equals(detail.getSupportActionBar().getTitle()));
    }

    /**
     * Labels from reminder_settings_array by occurrence id; picking one updates the backend
     * and the push label only; add to calendar starts ACTION_EDIT at the recommended date.
     */
    @Test
    public void reminderSettingsUpdateAndAddToCalendar() throws Exception {
        signUp("Eve");
        completeProfile(BIRTHDATE, "No");
        DetailActivity detail = openDetail(launchMain(null), 1);
        detail.findViewById(R.id.button_notifications).performClick();
        idle();
        TextView push = (TextView) detail.findViewById(R.id.push_notification_setting);
        TextView email = (TextView) detail.findViewById(R.id.email_notification_setting);
        assertEquals("1 day before", push.getText().toString());
        assertEquals("1 day before", email.getText().toString());

        detail.findViewById(R.id.button_push_notification).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> "2 weeks before".equals(push.getText().toString()));
        assertEquals("1 day before", email.getText().toString());

        detail.findViewById(R.id.button_add_to_calendar).performClick();
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        long recommended = LocalDate.now().plusMonths(12).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        assertEquals(recommended, calendar.getLongExtra("beginTime", 0));

        // a change confirmed after the settings page was left is kept for the exam
        beforeReplies(() -> {
            detail.findViewById(R.id.button_email).performClick();
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            detail.onBackPressed();
        });
        detail.findViewById(R.id.button_notifications).performClick();
        idle();
        assertEquals("1 week before", ((TextView) detail.findViewById(R.id.email_notification_setting)).getText().toString());
    }
}
