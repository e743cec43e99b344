/*
 * Lets the user add or edit a note on a completed exam. The Exam arrives through the newInstance
 * arguments. onViewCreated shows the exam's completion date, type label and any existing note, and
 * onResume sets the title and leaves at once if a save finished while the screen was away. Save
 * sends the text to examUpdate; cancel, or a save answered while resumed, pops the back stack
 * through the "NOTE" entry.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.ExamResponse;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;

import java.util.HashMap;
import java.util.Map;

public class ExamHistoryDetailFragment extends Fragment
                                       implements View.OnClickListener {

    private static final String KEY_EXAM = "exam";

    private Exam mExam;
    private EditText mEditNote;
    private ProgressDialog mProgressDialog;
    /**
     * Set when the note was saved while the screen was not in front; onResume then goes back.
     */
    private boolean mSaved;

    /**
     * The exam travels in the arguments so onCreate can read it again after recreation; a fragment
     * built any other way has no arguments and onCreate throws.
     */
    public static ExamHistoryDetailFragment newInstance(Exam exam) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_EXAM, exam);

        ExamHistoryDetailFragment fragment = new ExamHistoryDetailFragment();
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
        return inflater.inflate(R.layout.fragment_exam_history_detail, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored completion date is parsed as yyyy-MM-dd and shown as a short month name plus
        // a two-digit day, so day 5 of a month shows as 05.
        long milliseconds = Date.stringToMilliseconds(mExam.getActualCompletionDate(),
                "yyyy-MM-dd");

        TextView examDate = (TextView) view.findViewById(R.id.timeline_date);

        examDate.setText(Date.millisecondsToDateString(milliseconds, "MMM dd"));

        TextView examTypeLabel = (TextView) view.findViewById(R.id.timeline_heading);
        examTypeLabel.setText(mExam.getExamTypeLabel());

        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);

        Button btnSave = (Button) view.findViewById(R.id.button_save);
        btnSave.setOnClickListener(this);

        mEditNote = (EditText) view.findViewById(R.id.edit_note);
        // A null note leaves the layout's default text; onResume uses the same null test to pick
        // the title.
        if (mExam.getNote() != null) {
            mEditNote.setText(mExam.getNote());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // popBackStack only queues the pop, so the title code below still runs on this fragment.
        if (mSaved) {
            returnToHistory();
        }

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // mExam is never updated by a save, so the title reflects the note as it was when the
        // screen opened.
        if (mExam.getNote() == null) {
            actionBar.setTitle(R.string.button_history_add_notes);
        } else {
            actionBar.setTitle(R.string.button_history_edit_notes);
        }
        actionBar.show();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for whichever view has focus before either action. With
        // HIDE_NOT_ALWAYS it stays up if the user opened it explicitly.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View focusedView = getActivity().getCurrentFocus();

        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Ids other than save and cancel do nothing beyond hiding the keyboard.
        switch (v.getId()) {
            case R.id.button_save:
                updateNote(mEditNote.getText().toString());
                break;

            case R.id.button_cancel:
                returnToHistory();
                break;
        }
    }

    /**
     * Pops every back stack entry down to and including the one named "NOTE", which brings back
     * the history list; its view is rebuilt and fetches fresh data. Used for both cancel and a
     * successful save.
     */
    private void returnToHistory() {
        getActivity().getSupportFragmentManager().popBackStack("NOTE",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The note is sent exactly as typed, an empty string included, as the only field of the
     * update.
     */
    private void updateNote(String note) {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        Map<String, String> params = new HashMap<>();
        params.put("note", note);

        EDPApp.getApi().examUpdate(mExam.getId(), params, new Listener<ExamResponse>() {
            @Override
            public void onResponse(ExamResponse response) {
                EDPAnalytics.log("button_add_notes", null);
                mProgressDialog.dismiss();
                // A screen left before the reply may have saved its state or lost its activity,
                // so it goes back when it returns to the front.
                if (isResumed()) {
                    returnToHistory();
                } else {
                    mSaved = true;
                }
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                mProgressDialog.dismiss();
                // On error the screen stays open with the typed text kept, and the message is
                // shown as a toast.
                Messaging.showToast(errorObject.getMessage());
            }
        });
    }
}
