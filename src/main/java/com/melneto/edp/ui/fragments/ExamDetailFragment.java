/*
 * Shows one exam's detail screen and lets the user record when the exam was done or when it is
 * scheduled, or open related screens. newInstance puts the Exam in the arguments and onCreate
 * reads it back into mExam. onViewCreated then wires five buttons to onClick and fills the action
 * bar and texts from mExam. The two date buttons open a picker whose listener sends the chosen day
 * to examUpdate under a different field name, and on success the host activity is replaced by a
 * fresh MainActivity instead of this screen being redrawn. The other three buttons swap in another
 * fragment on the back stack.
 */
package com.melneto.edp.ui.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.ExamResponse;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.EdpDatePickerDialog;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.RippleDrawableTouchListener;
import com.melneto.edp.ui.activities.MainActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own click listener for all five buttons, and onClick dispatches on the view
 * id.
 */
public class ExamDetailFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Screen name passed to EDPAnalytics.logFragment, not a log tag.
     */
    private static final String TAG = "exam_detail";
    private static final String KEY_EXAM = "exam";

    /**
     * Set in onCreate from the arguments; nothing here writes it back after an update, so both
     * date listeners restart the activity on success instead of redrawing from it.
     */
    private Exam mExam;
    /**
     * Shared by both date listeners: each onDateSet replaces it, and the reply callbacks dismiss
     * whatever dialog the field holds when the reply arrives.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so setupPageContent can find its text views without the view being passed in.
     */
    private View mView;

    /**
     * Arguments survive fragment recreation, so onCreate can read the exam again later. A fragment
     * built any other way has null arguments, and onCreate then throws.
     */
    public static ExamDetailFragment newInstance(Exam exam) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_EXAM, exam);

        ExamDetailFragment fragment = new ExamDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        mExam = (Exam) getArguments().getSerializable(KEY_EXAM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_detail, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mView = view;

        // The log button is the only one of the five without a RippleDrawableTouchListener.
        Button logExam = (Button) view.findViewById(R.id.button_log_exam);
        logExam.setOnClickListener(this);

        View scheduledDate = view.findViewById(R.id.button_scheduled_date);
        scheduledDate.setOnClickListener(this);
        scheduledDate.setOnTouchListener(new RippleDrawableTouchListener());

        View learnMore = view.findViewById(R.id.button_learn_more);
        learnMore.setOnClickListener(this);
        learnMore.setOnTouchListener(new RippleDrawableTouchListener());

        View clinics = view.findViewById(R.id.button_clinics);
        clinics.setOnClickListener(this);
        clinics.setOnTouchListener(new RippleDrawableTouchListener());

        View notifications = view.findViewById(R.id.button_notifications);
        notifications.setOnClickListener(this);
        notifications.setOnTouchListener(new RippleDrawableTouchListener());

        // Both read mExam, which onCreate has already set; setupPageContent also needs mView,
        // assigned above.
        setupActionBar();
        setupPageContent();

        // Analytics gets the exam type label under "type" together with the screen name.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", mExam.getExamTypeLabel());

        EDPAnalytics.logFragment(TAG, params);
    }

    private void setupActionBar() {
        // The cast means this fragment works only inside an ActionBarActivity. The title and up
        // arrow are set again each time the view is rebuilt, for example after Back from a
        // replaced fragment.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mExam.getExamTypeLabel());
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.show();
    }

    private void setupPageContent() {
        TextView examHeader = (TextView) mView.findViewById(R.id.exam_detail_header);
        examHeader.setText(getHeaderText(mExam));

        TextView learnMoreDescription = (TextView) mView.findViewById(R.id.learn_more_description);

        // Any other type id gets the self exam text.
        switch (mExam.getExamTypeId()) {
            case Exam.CLINICAL_EXAM_TYPE:
                learnMoreDescription.setText(R.string.subheading_exam_detail_learn_more_clinical_breast_exams);
                break;
            case Exam.MAMMOGRAM_EXAM_TYPE:
                learnMoreDescription.setText(R.string.subheading_exam_detail_learn_more_mammograms);
                break;
            default:
                learnMoreDescription.setText(R.string.subheading_exam_detail_learn_more_breast_self_exam);
                break;
        }
    }

    /**
     * Builds "<first name>, <type sentence> <b><completion date></b>" as HTML so the date shows in
     * bold. Type ids map as in setupPageContent, any other one to the self exam.
     */
    private CharSequence getHeaderText(Exam exam) {
        // The completion date string is reformatted to the long date style of the current resource
        // locale.
        String firstName = EDPApp.getPrefs().get("first_name");
        String completionDate =
                Date.reformatDateString(exam.getRecommendedCompletionDate(), DateFormat.LONG,
                        getResources().getConfiguration().locale);
        String header;

        switch (exam.getExamTypeId()) {
            case Exam.CLINICAL_EXAM_TYPE:
                header = getString(R.string.description_exam_detail_clinical_exam);
                break;
            case Exam.MAMMOGRAM_EXAM_TYPE:
                header = getString(R.string.description_exam_detail_mammogram);
                break;
            default:
                header = getString(R.string.description_exam_detail_self_exam);
                break;
        }

        return Html.fromHtml(firstName + ", " + header + " <b>" + completionDate + "</b>");
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            // Update the completion date
            case R.id.button_log_exam:
                // The completion picker gets the current time and a Calendar for now, while the
                // scheduled case below passes the stored date and null.
                EdpDatePickerDialog.show(getActivity(), new CompletionDateListener(),
                        System.currentTimeMillis(), Calendar.getInstance());
                break;
            // Update the scheduled date
            case R.id.button_scheduled_date:
                // The stored scheduled date string is turned into milliseconds so it can be handed
                // to the picker.
                long scheduledDate = Date.stringToMilliseconds(mExam.getScheduledDate());

                EdpDatePickerDialog.show(getActivity(), new ScheduleDateListener(),
                        scheduledDate, null);
                break;

            case R.id.button_learn_more:
                // The exam's learn-more URL is handed to a CMS page screen.
                replaceFragment(CmsPageFragment.newInstance(mExam.getLearnMoreUrl()),
                        "CmsPageFragment");
                break;

            case R.id.button_clinics:
                replaceFragment(ClinicsMapFragment.newInstance(), "Clinics");
                break;

            case R.id.button_notifications:
                replaceFragment(ReminderSettingsFragment.newInstance(mExam),
                        "ReminderSettingsFragment");
                break;
        }
    }

    /**
     * Puts the fragment into content_frame and adds an unnamed back stack entry, so Back pops it
     * and rebuilds this view through onViewCreated.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragmentTag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Inner, non-static class, so it can use mExam, mProgressDialog and the fragment's activity.
     */
    public class CompletionDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mProgressDialog = LoadingProgressDialog.show(getActivity());

            // getInstance starts at the current moment and set changes only year, month and day,
            // so the time of day stays at now. monthOfYear is zero-based in both DatePicker and
            // Calendar, so it passes through unchanged; March arrives as 2 and stays 2.
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            long newMilliseconds  = c.getTimeInMillis();

            Map<String, String> params = new HashMap<>();
            // Only actual_completion_date is sent, formatted by Date.millisecondsToDateString.
            params.put("actual_completion_date", Date.millisecondsToDateString(newMilliseconds));

            EDPApp.getApi().examUpdate(mExam.getId(), params, new Listener<ExamResponse>() {
               @Override
               public void onResponse(ExamResponse response) {
                   HashMap<String, String> params = new HashMap<>();
                   params.put("type", mExam.getExamTypeLabel());
                   params.put("view", "exam_detail");
                   EDPAnalytics.logButton("completed_exam", params);

                   mProgressDialog.dismiss();
                   
                   // Starting MainActivity without animation and finishing this activity rebuilds
                   // the screens from fresh data, because mExam still holds the old dates.
                   Intent intent = new Intent(getActivity(), MainActivity.class);
                   intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                   startActivity(intent);
                   getActivity().finish();
               }
            }, new ErrorListener<ErrorResponse>() {
                @Override
                public void onErrorResponse(ErrorResponse errorObject) {
                    // On failure the screen stays as it is and the message from the error response
                    // is shown as a toast.
                    mProgressDialog.dismiss();
                    Messaging.showToast(errorObject.getMessage());
                }
            });
        }
    }

    /**
     * Same flow as CompletionDateListener, except that it sends scheduled_date and logs
     * rescheduled_exam.
     */
    public class ScheduleDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mProgressDialog = LoadingProgressDialog.show(getActivity());

            Calendar c = Calendar.getInstance();
            // As in CompletionDateListener, only the date fields change, so the time of day stays
            // at now.
            c.set(year, monthOfYear, dayOfMonth);
            long newMilliseconds  = c.getTimeInMillis();

            Map<String, String> params = new HashMap<>();
            params.put("scheduled_date", Date.millisecondsToDateString(newMilliseconds));

            EDPApp.getApi().examUpdate(mExam.getId(), params, new Listener<ExamResponse>() {
                @Override
                public void onResponse(ExamResponse response) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", mExam.getExamTypeLabel());
                    params.put("view", "exam_detail");
                    EDPAnalytics.logButton("rescheduled_exam", params);

                    mProgressDialog.dismiss();

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    getActivity().finish();
                }
            }, new ErrorListener<ErrorResponse>() {
                @Override
                public void onErrorResponse(ErrorResponse errorObject) {
                    mProgressDialog.dismiss();
                    Messaging.showToast(errorObject.getMessage());
                }
            });
        }
    }
}
