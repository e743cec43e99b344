/*
 * Settings screen for one exam. It shows instructions for the exam type, the recommended
 * completion date and the current push and email reminder frequencies, and it can add the date to
 * the device calendar. The Exam arrives serialized in the arguments. Tapping a reminder row opens
 * ReminderSettingDialogFragment for that field with this fragment as target. The dialog then calls
 * setReminderSetting with the server's answer, which updates the exam and redraws the labels.
 */
package com.melneto.edp.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.R;
import com.melneto.edp.models.Exam;
import com.melneto.edp.models.ReminderSetting;
import com.melneto.edp.ui.RippleDrawableTouchListener;
import com.pelverio.utils.Date;

import java.text.DateFormat;

public class ReminderSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String KEY_EXAM = "exam";
    private Exam mExam;
    /**
     * Screen name sent to analytics each time the view is built.
     */
    private static final String TAG = "reminder_settings";


    public static ReminderSettingsFragment newInstance(Exam exam) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_EXAM, exam);
        ReminderSettingsFragment fragment = new ReminderSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExam = (Exam) getArguments().getSerializable(KEY_EXAM);
    }

    /**
     * Called by the dialog after the server accepts a change. It stores the new setting on the
     * exam, then redraws both labels from the current view, if the screen still has one; a view
     * made later draws them from the exam.
     */
    public void setReminderSetting(ReminderSetting reminderSetting) {
        mExam.setReminderSetting(reminderSetting);

        if (getView() != null) {
            setupReminderSettings(getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reminder_settings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both reminder rows get a ripple touch effect and open the frequency dialog; the calendar
        // row gets only the click handler.
        View button = view.findViewById(R.id.button_push_notification);
        button.setOnClickListener(this);
        button.setOnTouchListener(new RippleDrawableTouchListener());

        button = view.findViewById(R.id.button_email);
        button.setOnClickListener(this);
        button.setOnTouchListener(new RippleDrawableTouchListener());

        button = view.findViewById(R.id.button_add_to_calendar);
        button.setOnClickListener(this);

        setupActionBar();
        setupPageContent(view);
        // This also runs again from setReminderSetting after each accepted change.
        setupReminderSettings(view);

        EDPAnalytics.logFragment(TAG, null);
    }

    private void setupActionBar() {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_reminder_settings));
        actionBar.show();
    }


    public void setupPageContent(View view) {

        TextView instruction = (TextView) view.findViewById(R.id.reminder_setting_heading);

        // Any other exam type id gets the breast self exam instructions.
        switch (mExam.getExamTypeId()) {
            case Exam.CLINICAL_EXAM_TYPE:
                instruction.setText(R.string.instructions_reminder_settings_clinical_breast_exam);
                break;
            case Exam.MAMMOGRAM_EXAM_TYPE:
                instruction.setText(R.string.instructions_reminder_settings_mammogram);
                break;
            default:
                instruction.setText(R.string.instructions_reminder_settings_breast_self_exam);
                break;
        }

        // Same DateFormat.LONG style and locale as the birthdate label on the profile screen.
        String scheduledDate = Date.reformatDateString(mExam.getRecommendedCompletionDate(),
                DateFormat.LONG, getResources().getConfiguration().locale);
        TextView scheduledValue = (TextView) view.findViewById(R.id.scheduled_date);
        scheduledValue.setText(scheduledDate);
    }

    /**
     * Occurrence ids index directly into the same string array the dialog lists, so id 2 shows the
     * third entry. Each id must lie within the array's bounds.
     */
    private void setupReminderSettings(View view) {
        String[] reminderSettings = getResources().getStringArray(R.array.reminder_settings_array);

        TextView reminder = (TextView) view.findViewById(R.id.push_notification_setting);
        reminder.setText(reminderSettings[mExam.getReminderSetting().getPushRemindersOccurrenceId()]);

        reminder = (TextView) view.findViewById(R.id.email_notification_setting);
        reminder.setText(reminderSettings[mExam.getReminderSetting().getEmailRemindersOccurrenceId()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_push_notification:
                // Each row passes the server field name the dialog will update. The tag given to
                // show names the dialog in the activity's fragment manager.
                ReminderSettingDialogFragment reminderSettingDialog = ReminderSettingDialogFragment.newInstance(ReminderSettingsFragment.this, mExam.getReminderSetting(), "push_reminders_occurrence_id");
                reminderSettingDialog.show(getActivity().getSupportFragmentManager(), "PushNotification");
                break;
            case R.id.button_email:
                reminderSettingDialog = ReminderSettingDialogFragment.newInstance(ReminderSettingsFragment.this, mExam.getReminderSetting(), "email_reminders_occurrence_id");
                reminderSettingDialog.show(getActivity().getSupportFragmentManager(), "PushNotification");
                break;
            case R.id.button_add_to_calendar:
                addCalendarEvent();
        }
    }

    private void addCalendarEvent() {
        // The recommended completion date, parsed to milliseconds, is the event's start.
        long milliseconds = Date.stringToMilliseconds(mExam.getRecommendedCompletionDate());

        // ACTION_EDIT with the calendar event item type opens an event editor prefilled from these
        // extras.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", milliseconds);
        intent.putExtra("allDay", true);
        // The end is one hour after the start (1 * 60 * 60 * 1000 = 3,600,000 ms), and the event
        // is also flagged as all day.
        intent.putExtra("endTime", milliseconds + 1 * 60 * 60 * 1000);
        intent.putExtra("title", mExam.getExamTypeLabel());
        startActivity(intent);

        // Logged as soon as the editor is launched, whether or not the event is then saved.
        EDPAnalytics.log("exam_add_to_calendar", null);
    }
}
