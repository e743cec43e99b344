/*
 * Shows one exam as a timeline row and lets the user reschedule it, mark it done or open its
 * notes. getView reuses a ViewHolder kept in the row's tag, rebinds the shared click listener and
 * restyles the row for its completed or pending state. Reschedule and done open a date picker
 * whose listener sends the picked date to the exam update API. On success the listener logs an
 * analytics event and calls the DateChangedListener; on error it shows the server message as a
 * toast. Notes swaps in a detail fragment for the exam.
 */
package com.melneto.edp.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.ExamResponse;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.fragments.ExamHistoryDetailFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ExamHistoryListItem implements EDPListItem {
    /**
     * Only used as the view value of the analytics events below.
     */
    private static final String TAG = "Exam History List Item";
    private Exam mExam;
    /**
     * Notified after a date update succeeds; it may be null, and the update still goes through.
     */
    private DateChangedListener mListener;
    /**
     * One listener serves all three buttons and dispatches on the clicked view's id. It reads
     * mExam, so a row must be rebound to this item before a click acts on its exam.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_reschedule:
                    // The exam's scheduled date string is converted to milliseconds and passed to
                    // the picker.
                    long scheduledDate = Date.stringToMilliseconds(mExam.getScheduledDate());
                    EdpDatePickerDialog.show(v.getContext(), new ScheduleDateListener(), scheduledDate, null);
                    break;
                case R.id.button_done:
                    // Marking an exam done starts the picker from the current time and also passes
                    // a Calendar for now; rescheduling passes null in that slot.
                    EdpDatePickerDialog.show(v.getContext(), new CompletionDateListener(), System.currentTimeMillis(), Calendar.getInstance());
                    break;
                case R.id.button_notes:
                    // The cast needs the row's context to be an ActionBarActivity. The detail
                    // fragment replaces content_frame and goes on the back stack, so Back returns
                    // to this list.
                    EDPAnalytics.logButton("add_notes", null);
                    ((ActionBarActivity) v.getContext()).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, ExamHistoryDetailFragment.newInstance(mExam))
                            .addToBackStack("NOTE")
                            .commit();
                    break;
            }
        }
    };

    public ExamHistoryListItem(Exam exam, DateChangedListener listener) {
        mExam = exam;
        mListener = listener;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.EXAM_HISTORY_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        ViewHolder viewHolder;

        // A new row has its child views looked up once and stored as a ViewHolder tag; a recycled
        // row reads that holder back instead of searching again.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_timeline, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Handlers are reattached on every bind because the listener belongs to this item, and a
        // recycled row may still hold the listener of the exam it showed before.
        setClickHandlers(viewHolder);
        viewHolder.setStyle(mExam);
        viewHolder.setDate(mExam);
        viewHolder.setHeading(mExam);
        // setNotes runs last and writes the same body view as setOverdue: a note replaces the
        // overdue label, and without one the body stays as setOverdue left it.
        viewHolder.setOverdue(mExam);
        viewHolder.setNotes(mExam);

        return view;
    }

    /**
     * Each button is checked for null because the holder stores whatever findViewById returned; a
     * missing button is skipped.
     */
    private void setClickHandlers(ViewHolder viewHolder) {
        if (viewHolder.rescheduleButton != null) {
            viewHolder.rescheduleButton.setOnClickListener(buttonClickListener);
        }

        if (viewHolder.doneButton != null) {
            viewHolder.doneButton.setOnClickListener(buttonClickListener);
        }

        if (viewHolder.notesButton != null) {
            viewHolder.notesButton.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * Called after the update API reports success for either a rescheduled date or a completion
     * date.
     */
    public interface DateChangedListener {
        void dateChanged();
    }

    /**
     * Caches the row's child views and the context used to resolve colours, so each bind only sets
     * text, colours and visibility.
     */
    private class ViewHolder {
        TextView date;
        ImageView statusImage;
        TextView heading;
        TextView body;
        View buttonGroup;
        Button rescheduleButton;
        Button doneButton;
        Button notesButton;
        private Context mContext;

        private ViewHolder(View view) {
            mContext = view.getContext();
            date = (TextView) view.findViewById(R.id.timeline_date);
            statusImage = (ImageView) view.findViewById(R.id.timeline_status_image);
            heading = (TextView) view.findViewById(R.id.timeline_heading);
            body = (TextView) view.findViewById(R.id.timeline_body);
            buttonGroup = view.findViewById(R.id.timeline_buttons);
            rescheduleButton = (Button) view.findViewById(R.id.button_reschedule);
            doneButton = (Button) view.findViewById(R.id.button_done);
            notesButton = (Button) view.findViewById(R.id.button_notes);
        }

        /**
         * A completed exam gets a checkmark, the completed colour set, its action buttons hidden
         * and only the notes button shown. A pending exam gets the reverse, so a recycled row
         * switches fully between the two states.
         */
        private void setStyle(Exam exam) {
            if (exam.isCompleted()) {
                statusImage.setImageResource(R.drawable.ic_checkmark_greencircle);
                date.setTextColor(mContext.getResources().getColor(R.color.timeline_completed_date));
                heading.setTextColor(mContext.getResources().getColor(R.color.timeline_completed_heading));
                body.setTextColor(mContext.getResources().getColor(R.color.timeline_completed_body));
                buttonGroup.setVisibility(View.GONE);
                notesButton.setVisibility(View.VISIBLE);
            } else {
                statusImage.setImageResource(R.drawable.ic_exclamation);
                date.setTextColor(mContext.getResources().getColor(R.color.timeline_date));
                heading.setTextColor(mContext.getResources().getColor(R.color.timeline_heading));
                body.setTextColor(mContext.getResources().getColor(R.color.timeline_body));
                buttonGroup.setVisibility(View.VISIBLE);
                notesButton.setVisibility(View.GONE);
            }
        }

        /**
         * Completed exams show their actual completion date and others their scheduled date, both
         * formatted through getLocalizedDate.
         */
        private void setDate(Exam exam) {
            if (exam.isCompleted()) {
                String completionDate = exam.getActualCompletionDate();
                date.setText(getLocalizedDate(completionDate));
            } else {
                String scheduledDate = exam.getScheduledDate();
                date.setText(getLocalizedDate(scheduledDate));
            }
        }

        private void setHeading(Exam exam) {
            heading.setText(exam.getExamTypeLabel());
        }

        /**
         * An empty or null overdue label hides the body, and setNotes may show it again
         * afterwards.
         */
        private void setOverdue(Exam exam) {
            String overdue = exam.getTimeOverdueLabel();
            if (!TextUtils.isEmpty(overdue)) {
                body.setText(overdue);
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }
        }

        /**
         * With no note, the body is left as setOverdue set it. The button text switches between
         * add and edit so a recycled row shows the right one.
         */
        private void setNotes(Exam exam) {
            String notes = exam.getNote();
            if (!TextUtils.isEmpty(notes)) {
                body.setText(notes);
                body.setVisibility(View.VISIBLE);
                notesButton.setText(R.string.button_history_edit_notes);
            } else {
                notesButton.setText(R.string.button_history_add_notes);
            }
        }

        /**
         * Parses the stored yyyy-MM-dd string to milliseconds, then formats it in the MEDIUM date
         * style of the device's configured locale.
         */
        private String getLocalizedDate(String dateString) {
            long milliseconds = Date.stringToMilliseconds(dateString, "yyyy-MM-dd");
            return Date.millisecondsToDateString(milliseconds, DateFormat.MEDIUM, mContext.getResources().getConfiguration().locale);
        }
    }

    /**
     * Sends a picked date as the exam's new scheduled_date. Once the server accepts it, this logs
     * rescheduled_exam and notifies mListener.
     */
    public class ScheduleDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            // Calendar.getInstance starts at now and set replaces only the year, month and day, so
            // the current time of day stays in the milliseconds.
            c.set(year, monthOfYear, dayOfMonth);
            long newMilliseconds = c.getTimeInMillis();

            Map<String, String> params = new HashMap<>();
            params.put("scheduled_date", Date.millisecondsToDateString(newMilliseconds));

            EDPApp.getApi().examUpdate(mExam.getId(), params, new Listener<ExamResponse>() {
                @Override
                public void onResponse(ExamResponse response) {
                    // A new map for the analytics call; it shadows the request params, which were
                    // already handed to the API.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", mExam.getExamTypeLabel());
                    params.put("view", TAG);
                    EDPAnalytics.logButton("rescheduled_exam", params);

                    if (mListener != null) {
                        mListener.dateChanged();
                    }
                }
            }, new ErrorListener<ErrorResponse>() {
                @Override
                public void onErrorResponse(ErrorResponse errorObject) {
                    // A failed update only shows the error message and does not call mListener.
                    Messaging.showToast(errorObject.getMessage());
                }
            });
        }
    }

    /**
     * Follows the same flow as ScheduleDateListener, but writes actual_completion_date and logs
     * completed_exam.
     */
    public class CompletionDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            long newMilliseconds = c.getTimeInMillis();

            Map<String, String> params = new HashMap<>();
            params.put("actual_completion_date", Date.millisecondsToDateString(newMilliseconds));

            EDPApp.getApi().examUpdate(mExam.getId(), params, new Listener<ExamResponse>() {
                @Override
                public void onResponse(ExamResponse response) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", mExam.getExamTypeLabel());
                    params.put("view", TAG);
                    EDPAnalytics.logButton("completed_exam", params);

                    if (mListener != null) {
                        mListener.dateChanged();
                    }
                }
            }, new ErrorListener<ErrorResponse>() {
                @Override
                public void onErrorResponse(ErrorResponse errorObject) {
                    Messaging.showToast(errorObject.getMessage());
                }
            });
        }
    }
}
