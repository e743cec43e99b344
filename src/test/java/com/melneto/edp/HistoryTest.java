package com.melneto.edp;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melneto.edp.ui.activities.HistoryActivity;
import com.melneto.edp.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTestBase {

    /**
     * Timeline headings matched exactly against the text of R.id.timeline_heading.
     */
    private static final String SELF = "Breast Self-Exam";
    private static final String CLINICAL = "Clinical Breast Exam";

    /**
     * Done (picker capped at today) completes an exam and the timeline reloads with the
     * completed row (no note: no body) and the next one; notes -> save -> history again showing
     * the note, as the one list on screen; notes again -> cancel returns to the history unsaved.
     */
    @Test
    public void doneThenNoteSavedAndCancelled() throws Exception {
        signUp("Hana");
        completeProfile("1980-01-01", "No");
        // The controller is kept so that the activity can later be paused, stopped and restarted.
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity activity = controller.get();
        // row returns null until the ListFragment has its view and adapter, so this polls until
        // the first timeline load has arrived.
        waitFor(() -> row(activity, CLINICAL, false) != null);

        row(activity, CLINICAL, false).findViewById(R.id.button_done).performClick();
        Calendar today = Calendar.getInstance();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // getMaxDate is in milliseconds and may differ from today in time of day, so both values
        // are compared as medium-format dates; the picker must not allow a day after today.
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(picker.getDatePicker().getMaxDate());
        assertEquals(medium(activity, today), medium(activity, max));
        // Confirms today as the completion date; the wait then looks for a completed CLINICAL row,
        // which exists only after the reload.
        pick(picker, today);
        waitFor(() -> row(activity, CLINICAL, true) != null);
        View done = row(activity, CLINICAL, true);
        assertEquals(medium(activity, today), text(done, R.id.timeline_date));
        // A completed row with no note hides its body.
        assertEquals(View.GONE, done.findViewById(R.id.timeline_body).getVisibility());
        // An upcoming CLINICAL row still exists beside the completed one.
        assertNotNull(row(activity, CLINICAL, false));

        done.findViewById(R.id.button_notes).performClick();
        idle();
        // The notes form takes the list's place in the same activity; its title reads Add notes
        // because the row had no note yet.
        assertEquals("Add notes", activity.getSupportActionBar().getTitle());
        noteField(activity).setText("Bring the last report");
        // front is now the notes form, so the save button is looked up in its view.
        front(activity).getView().findViewById(R.id.button_save).performClick();
        waitFor(() -> row(activity, CLINICAL, true) != null);
        View noted = row(activity, CLINICAL, true);
        assertEquals("Bring the last report", text(noted, R.id.timeline_body));
        assertEquals("Edit notes", text(noted, R.id.button_notes));
        // content_frame holds one child: the form was swapped back for the history rather than
        // left stacked over it.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());

        noted.findViewById(R.id.button_notes).performClick();
        idle();
        assertEquals("Bring the last report", noteField(activity).getText().toString());
        noteField(activity).setText("Changed my mind");
        // Cancel keeps the saved note; the edited text is dropped.
        front(activity).getView().findViewById(R.id.button_cancel).performClick();
        waitFor(() -> row(activity, CLINICAL, true) != null);
        assertEquals("Bring the last report", text(row(activity, CLINICAL, true), R.id.timeline_body));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());

        // a note saved as the app is left: the history comes back with the app
        row(activity, CLINICAL, true).findViewById(R.id.button_notes).performClick();
        idle();
        noteField(activity).setText("Saved on leaving");
        // The backend answers under the same lock, so the save is sent but its reply waits until
        // the activity is paused and stopped. beforeReplies then waits for that reply, and after
        // restart and resume the history must show the note saved on leaving.
        beforeReplies(() -> {
            front(activity).getView().findViewById(R.id.button_save).performClick();
            controller.pause().stop();
        });
        controller.restart().resume();
        waitFor(() -> row(activity, CLINICAL, true) != null);
        assertEquals("Saved on leaving", text(row(activity, CLINICAL, true), R.id.timeline_body));
        // Up starts MainActivity and finishes this activity.
        assertUpGoesToMain(activity);
    }

    /**
     * Reschedule opens on the scheduled date; a date in the past makes the
     * upcoming row show that date and its overdue label.
     */
    @Test
    public void rescheduleIntoPastShowsOverdue() throws Exception {
        signUp("Ines");
        completeProfile("1980-01-01", "No");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> row(activity, SELF, false) != null);

        row(activity, SELF, false).findViewById(R.id.button_reschedule).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker must open on the scheduled date, expected one month from today for this
        // profile; only month and day are compared.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 1);
        assertEquals(due.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        assertEquals(due.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        Calendar past = Calendar.getInstance();
        // Ten days back gives the body text 10 days overdue; the wait ends once the row shows the
        // picked date.
        past.add(Calendar.DAY_OF_MONTH, -10);
        pick(picker, past);
        waitFor(() -> medium(activity, past).equals(text(row(activity, SELF, false), R.id.timeline_date)));
        View row = row(activity, SELF, false);
        assertEquals(View.VISIBLE, row.findViewById(R.id.timeline_body).getVisibility());
        assertEquals("10 days overdue", text(row, R.id.timeline_body));

        // Its dashboard row, recycled for the next exam, drops the overdue label
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the dashboard to load; front(main) is then its page in content_frame, which is
        // a ListFragment here.
        loadedDrawer(main);
        ListView list = ((ListFragment) front(main)).getListView();
        // Position 1, built fresh, shows the overdue label.
        View recycled = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.overdue).getVisibility());
        // Passing that same view back as convertView for position 2 must hide both overdue views,
        // so the adapter has to reset them when it reuses a row.
        list.getAdapter().getView(2, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.overdue).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.overdue_image).getVisibility());
    }

    private static void pick(DatePickerDialog picker, Calendar date) {
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the fields pass straight
        // through; onClick with BUTTON_POSITIVE runs the dialog's date-set path, as a tap on OK
        // would.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static String medium(ActionBarActivity activity, Calendar date) {
        // Formats in the locale of the activity's configuration, so the result matches the dates
        // the rows show in that locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM,
                activity.getResources().getConfiguration().locale).format(date.getTime());
    }

    private static Fragment front(ActionBarActivity activity) {
        // The fragment currently in content_frame: the history list or the notes form.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static EditText noteField(ActionBarActivity activity) {
        // Valid only while the notes form is in front; otherwise the lookup or the cast fails.
        return (EditText) front(activity).getView().findViewById(R.id.edit_note);
    }

    private static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The first timeline row of the front history list with this heading and state, or null. */
    private static View row(ActionBarActivity activity, String heading, boolean completed) {
        Fragment front = front(activity);
        // Returns null while the front fragment is not a list, has no view yet or has no adapter,
        // which lets waitFor poll through reloads and the notes form.
        if (!(front instanceof ListFragment) || front.getView() == null
                || ((ListFragment) front).getListAdapter() == null) {
            return null;
        }
        ListView list = ((ListFragment) front).getListView();
        // Measured and laid out at 480 by 4000 px so that the ListView creates its child rows;
        // only rows within that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as completed when its notes button is visible.
            boolean rowCompleted = row.findViewById(R.id.button_notes).getVisibility() == View.VISIBLE;
            if (heading.equals(text(row, R.id.timeline_heading)) && rowCompleted == completed) {
                return row;
            }
        }
        return null;
    }
}
