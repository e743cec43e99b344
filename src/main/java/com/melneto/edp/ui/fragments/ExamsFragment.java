/*
 * Shows a dashboard list of exams fetched from the API. Signed-in users get a greeting built from
 * the first exam above the list; other users get fixed intro text. A footer sits below the list,
 * and its layout also depends on whether the user is signed in. onCreateView inflates the footer,
 * then onViewCreated shows a progress dialog, attaches and wires the footer and starts the
 * dashboard request. The reply fills mExams and mExamHistory, and from them buildMenu builds the
 * list adapter and buildHistory adjusts the footer buttons. Row taps open an exam's detail screen,
 * and request errors go to the host activity.
 */
package com.melneto.edp.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.R;
import com.melneto.edp.api.response.DashboardResponse;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.EDPListItem;
import com.melneto.edp.ui.ExamMenuListItem;
import com.melneto.edp.ui.HeadingListItem;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.ViewableArrayAdapter;
import com.melneto.edp.ui.activities.DetailActivity;
import com.melneto.edp.ui.activities.HistoryActivity;
import com.melneto.edp.ui.activities.SessionActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;

import java.text.DateFormat;
import java.util.ArrayList;

public class ExamsFragment extends ListFragment implements View.OnClickListener {
    /**
     * The host activity, set in onAttach and used only to report a failed dashboard request.
     */
    private OnDashboardErrorListener mCallback;
    /**
     * Any host activity must implement this, or onAttach throws.
     */
    public interface OnDashboardErrorListener {
        public void onDashboardErrorResponse(ErrorResponse errorObject);
    }

    private ProgressDialog mProgressDialog;
    /**
     * Inflated in onCreateView and added to the list in onViewCreated. It is kept as a field
     * because buildHistory later changes which of its buttons are visible.
     */
    private View mFooterView;

    /**
     * Overview exams from the dashboard reply; each becomes one list row, and the first also feeds
     * the signed-in greeting.
     */
    private ArrayList<Exam> mExams;
    /**
     * Timeline from the dashboard reply; only its size is read here.
     */
    private ArrayList<Exam> mExamHistory;

    public static ExamsFragment newInstance() {
        return new ExamsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity that lacks the
            // interface.
            mCallback = (OnDashboardErrorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDashboardErrorListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_view, null);

        if (EDPApp.isAuthenticated()) {
            // The two footer layouts carry different buttons, which is why each button lookup on
            // the footer is null-checked before use.
            mFooterView = inflater.inflate(R.layout.list_item_exam_authenticated_footer, null);
        } else {
            mFooterView = inflater.inflate(R.layout.list_item_exam_footer, null);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shown before the request starts and dismissed by either callback in getDashboardData.
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        ((ActionBarActivity)getActivity()).getSupportActionBar().show();

        // The footer is added here, before buildMenu sets the adapter, because older Android
        // versions only accept footers added before an adapter is set.
        getListView().addFooterView(mFooterView);
        getListView().setDividerHeight(0);

        Button examHistory = (Button) mFooterView.findViewById(R.id.button_exam_history);
        if (examHistory != null) {
            examHistory.setOnClickListener(this);
        }

        Button signUpNow = (Button) mFooterView.findViewById(R.id.button_sign_up_now);
        if (signUpNow != null) {
            signUpNow.setOnClickListener(this);
        }
        setupActionBar();
        // Runs last, after the footer is in place, because the success path edits footer buttons.
        getDashboardData();
    }

    private void setupActionBar() {
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(getString(R.string.title_dashboard));
        actionBar.show();
    }

    /**
     * The progress dialog shown in onViewCreated is dismissed on both success and error. On
     * success it is dismissed only after the list and footer are built. A reply that comes after
     * the view is gone is dropped.
     */
    private void getDashboardData() {
        EDPApp.getApi().dashboard(new Listener<DashboardResponse>() {
            @Override
            public void onResponse(DashboardResponse response) {
                // A dashboard left before the reply has no list to fill; it loads again when shown.
                if (getView() == null) {
                    return;
                }
                mExams = response.getExamsOverview();
                mExamHistory = response.getExamsTimeline();

                // Both fields are assigned first because buildMenu reads mExams and buildHistory
                // reads mExamHistory.
                buildMenu();
                buildHistory();

                mProgressDialog.dismiss();
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                if (getView() == null) {
                    return;
                }
                mProgressDialog.dismiss();
                // The dialog is dismissed first, and then the host activity decides how to handle
                // the error.
                mCallback.onDashboardErrorResponse(errorObject);
            }
        });
    }

    private void buildMenu() {
        ArrayList<EDPListItem> items = new ArrayList<EDPListItem>();

        // Signed in: one heading built from the first overview exam. Otherwise: a bold heading and
        // a description joined by a line break, parsed as HTML.
        if (EDPApp.isAuthenticated()) {
            CharSequence headerText = getHeaderText(mExams.get(0));

            items.add(new HeadingListItem(R.layout.list_item_dashboard_heading, headerText));
        } else {
            Spanned heading = Html.fromHtml(
                "<b>" +
                getString(R.string.heading_dashboard) +
                "</b>" +
                "<br>" +
                getString(R.string.description_dashboard)
            );

            items.add(new HeadingListItem(R.layout.list_item_dashboard_heading, heading));
        }

        // Exam rows follow the heading in reply order.
        for (Exam exam : mExams)
        {
            items.add(new ExamMenuListItem(exam));
        }

        ViewableArrayAdapter adapter = new ViewableArrayAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    private CharSequence getHeaderText(Exam exam) {
        // Saved at sign-in by LoginFragment under the same key.
        String firstName = EDPApp.getPrefs().get("first_name");

        // The exam's recommended date is reformatted in the long date style of the current locale.
        String completionDate = Date.reformatDateString(
            exam.getRecommendedCompletionDate(),
            DateFormat.LONG,
            getResources().getConfiguration().locale
        );

        String header;
        // Every other type id falls back to the self-exam text.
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

        // Produces text such as "Name, <exam text> <b>date</b>", with only the date in bold. The
        // name and the exam text are placed into the markup as they are.
        return Html.fromHtml(
            firstName +
            ", " +
            header +
            " <b>" +
            completionDate +
            "</b>"
        );
    }

    private void buildHistory() {
        // Only an empty timeline changes the footer: the history button is hidden and the
        // no-history button is shown. Otherwise the layout's own visibility stands.
        if (mExamHistory.size() == 0) {
            Button history = (Button) mFooterView.findViewById(R.id.button_exam_history);
            if (history != null) {
                history.setVisibility(View.GONE);
            }

            Button noHistory = (Button) mFooterView.findViewById(R.id.button_no_exam_history);
            if (noHistory != null) {
                noHistory.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object selectedItem = l.getItemAtPosition(position);

        // Compares the exact class, so only exam rows open a detail screen and the heading row is
        // ignored.
        if (selectedItem.getClass() == ExamMenuListItem.class) {
            ExamMenuListItem menuItem = (ExamMenuListItem) selectedItem;
            Exam exam = menuItem.getExam();

            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The Exam travels as an intent extra, so DetailActivity reads it under the key
            // "exam".
            intent.putExtra("exam", exam);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.button_exam_history:
                // Logs the tap as an analytics button event before opening the timeline.
                EDPAnalytics.logButton("history_timeline", null);
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case R.id.button_sign_up_now:
                // Clears the skip-signup flag so the session screen offers sign-up. The host is
                // then finished, so Back does not return to the dashboard.
                EDPApp.setSkipSignup(false);
                Intent sessionIntent = new Intent(getActivity(), SessionActivity.class);
                sessionIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(sessionIntent);
                getActivity().finish();
                break;
        }
    }
}
