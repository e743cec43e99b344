/*
 * Shows the clinics passed in the launching intent under the "clinics" extra. The activity reads
 * the serialized list and, only on first creation, hands it to a ListFragment through its
 * arguments. The fragment wraps each clinic in a ClinicListItem, shows them through a
 * ViewableArrayAdapter without dividers and logs an analytics event.
 */
package com.melneto.edp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.R;
import com.melneto.edp.models.Clinic;
import com.melneto.edp.ui.ClinicListItem;
import com.melneto.edp.ui.EDPListItem;
import com.melneto.edp.ui.ViewableArrayAdapter;

import java.util.ArrayList;

public class ClinicsListActivity extends BaseActivity {

    private ArrayList<Clinic> mClinics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // Unchecked cast: the extra must hold a serialized ArrayList of Clinic. The list is only
        // used to build the fragment on first creation.
        mClinics = (ArrayList<Clinic>) getIntent().getSerializableExtra("clinics");

        // After recreation the fragment manager restores the existing fragment, whose arguments
        // still carry the list; adding again would stack a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, PlaceholderFragment.newInstance(mClinics))
                    .commit();
        }
    }

    @Override
    public int getDialogueLayout() {
        return R.id.alert_container;
    }

    /**
     * A list fragment showing the clinics passed in its arguments.
     */
    public static class PlaceholderFragment extends ListFragment {

        private final static String TAG = "clinics_list";
        private static final String KEY_CLINICS = "clinics";

        private ArrayList<Clinic> mClinics;

        /**
         * The list goes into the arguments bundle so it is still there when the system recreates
         * the fragment.
         */
        public static PlaceholderFragment newInstance(ArrayList<Clinic> clinics) {
            Bundle args = new Bundle();
            args.putSerializable(KEY_CLINICS, clinics);
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads back the list stored by newInstance; a fragment built without those arguments
            // gets null from getArguments() here.
            mClinics = (ArrayList<Clinic>) getArguments().getSerializable(KEY_CLINICS);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_list_view, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Runs on every view creation, so items and adapter are rebuilt from mClinics each
            // time; an empty list gives an empty ListView.
            ArrayList<EDPListItem> items = new ArrayList<EDPListItem>();

            for (Clinic clinic : mClinics) {
                items.add(new ClinicListItem(clinic));
            }

            getListView().setDivider(null);
            getListView().setDividerHeight(0);
            ViewableArrayAdapter adapter = new ViewableArrayAdapter(getActivity(), items);
            setListAdapter(adapter);
            // Logged under "clinics_list" each time the view is created, including after a
            // rotation.
            EDPAnalytics.logActivity(TAG, null);
        }
    }
}
