/*
 * Lists the user's exam timeline as history rows. Each time the view is created, it shows a
 * progress dialog and requests the dashboard; the response listener turns every timeline exam into
 * an ExamHistoryListItem and installs a new adapter. Rows report date changes through
 * dateChangedListener, which shows the same dialog again and repeats the request, so the whole
 * list is rebuilt from the server.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.DashboardResponse;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.EDPListItem;
import com.melneto.edp.ui.ExamHistoryListItem;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.ViewableArrayAdapter;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.ArrayList;

public class ExamHistoryFragment extends ListFragment {

    /**
     * Screen name passed to EDPAnalytics.logFragment.
     */
    private static final String TAG = "exam_history";

    /**
     * Created in onViewCreated and reused by dateChangedListener, which calls show on this same
     * instance.
     */
    private ProgressDialog mProgressDialog;

    public static ExamHistoryFragment newInstance() {
        return new ExamHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_view,
                null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter goes with the view; onViewCreated fetches again and installs a new one, for
        // example when Back returns here from a note screen.
        setListAdapter(null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDividerHeight(0);

        mProgressDialog = LoadingProgressDialog.show(getActivity());

        // The listeners are instance fields set up at construction, so they exist before this
        // first request.
        EDPApp.getApi().dashboard(dashboardResponseListener, errorResponseListener);

        EDPAnalytics.logFragment(TAG, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.button_dashboard_exam_history);
        actionBar.show();
    }

    /**
     * Each response replaces any earlier adapter instead of updating it; an empty timeline gives
     * an empty list.
     */
    Listener<DashboardResponse> dashboardResponseListener = new Listener<DashboardResponse>() {
        @Override
        public void onResponse(DashboardResponse response) {
            ArrayList<EDPListItem> items = new ArrayList<EDPListItem>();

            for(Exam exam : response.getExamsTimeline()) {
                // Every row gets the same dateChangedListener, so a change in any row reloads the
                // whole list.
                items.add(new ExamHistoryListItem(exam, dateChangedListener));
            }

            ViewableArrayAdapter adapter = new ViewableArrayAdapter(getActivity(), items);
            setListAdapter(adapter);

            // The dialog is dismissed only if it is still showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * On failure any list already shown stays, and the error message is shown as a toast.
     */
    ErrorListener<ErrorResponse> errorResponseListener = new ErrorListener<ErrorResponse>() {
        @Override
        public void onErrorResponse(ErrorResponse error) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Messaging.showToast(error.getMessage());
        }
    };

    /**
     * Reachable only from rows built in onResponse, by which time onViewCreated has created
     * mProgressDialog.
     */
    ExamHistoryListItem.DateChangedListener dateChangedListener =
            new ExamHistoryListItem.DateChangedListener() {
        @Override
        public void dateChanged() {
            mProgressDialog.show();
            EDPApp.getApi().dashboard(dashboardResponseListener, errorResponseListener);
        }
    };
}
