/*
 * Shows a three-button radio group for the BRCA answer and maps the buttons to the strings "Yes",
 * "No" and "Not Sure". A value from the arguments or from setBrca checks the matching button.
 * Because RadioGroup.check fires onCheckedChanged, that also fills mSelection. mInitialBrca keeps
 * the first value given, so selectionChanged can compare later picks against it, while
 * getSelection and hasSelection report the current pick.
 */
package com.melneto.edp.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.models.User;

public class BrcaSelectorFragment extends Fragment implements
        RadioGroup.OnCheckedChangeListener {

    private static final String ARG_BRCA = "brca";
    /**
     * Set from the arguments in onCreateView, or by the first setBrca call when there were none;
     * later calls leave it as it is.
     */
    private String mInitialBrca;

    /**
     * Null until a button is checked, whether by the user or by setBrca.
     */
    private String mSelection;
    private boolean mHasShownDialog = false;
    private RadioGroup mBrcaRadioGroup;
    private RadioButton mYes;
    private RadioButton mNo;
    private RadioButton mUnsure;
    private TextView mLabelBrca;

    /**
     * The user must be non-null; only its BRCA answer is kept.
     */
    public static BrcaSelectorFragment newInstance(User user) {
        return newInstance(user.getBRCAPositive());
    }

    public static BrcaSelectorFragment newInstance(String brca) {
        Bundle b = new Bundle();
        b.putString(ARG_BRCA, brca);
        BrcaSelectorFragment f = new BrcaSelectorFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments exist only when the fragment is built through newInstance; the plain
        // constructor leaves mInitialBrca null here.
        if(getArguments() != null && getArguments().containsKey(ARG_BRCA)) {
            mInitialBrca = getArguments().getString(ARG_BRCA);
        }
        
        return inflater.inflate(R.layout.fragment_brca_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBrcaRadioGroup = (RadioGroup) view.findViewById(R.id.brca_radio_group);
        mBrcaRadioGroup.setOnCheckedChangeListener(this);
        mYes = (RadioButton) view.findViewById(R.id.brca_yes);
        mNo = (RadioButton) view.findViewById(R.id.brca_no);
        mUnsure = (RadioButton) view.findViewById(R.id.brca_unsure);

        mLabelBrca = (TextView) view.findViewById(R.id.label_brca);
        mLabelBrca.setOnClickListener(mMoreClickListener);

        // Applied here rather than in onCreateView because setBrca needs the radio views found
        // above.
        if(mInitialBrca != null) {
            setBrca(mInitialBrca);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.brca_yes:
                mSelection = "Yes";
                break;
            case R.id.brca_no:
                mSelection = "No";
                break;
            case R.id.brca_unsure:
                mSelection = "Not Sure";
                break;
        }
    }

    /**
     * Must be called after onViewCreated, since it uses the radio views. Any value other than the
     * three strings, null included, leaves the current check as it was.
     */
    public void setBrca(String value) {
        if(mInitialBrca == null) {
            mInitialBrca = value;
        }
        
        if("Yes".equals(value)) {
            mBrcaRadioGroup.check(mYes.getId());
        } else if ("No".equals(value)) {
            mBrcaRadioGroup.check(mNo.getId());
        } else if ("Not Sure".equals(value)) {
            mBrcaRadioGroup.check(mUnsure.getId());
        }
    }

    public String getSelection() {
        // With nothing picked, the answer reads as "Not Sure", so callers use hasSelection to tell
        // that apart from a real pick.
        return mSelection != null ? mSelection : "Not Sure";
    }

    public boolean hasSelection() {
        return mSelection != null;
    }
    
    /**
     * Initial "No" with selection "Yes" gives true. No selection gives false, also for an initial
     * value that checks no button, such as "Skipped".
     */
    public boolean selectionChanged() {
        
        boolean changed = true;
        
        if(mInitialBrca != null) {
            changed = mSelection != null && !mInitialBrca.equals(mSelection);
        } else {
            changed = mSelection != null; 
        }
        return changed;
    }
    
    public void showInformationDialog() {
        mHasShownDialog = true;
        String title = getString(R.string.action_brca_segway_more_info);
        String info = getString(R.string.form_prompt_brca);
        // The hosting activity must implement CustomAlert.AlertDialogueProvider for this cast to
        // succeed.
        Messaging.showModal(getActivity(),(CustomAlert.AlertDialogueProvider)getActivity(),
                title, info);
    }
    
    
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showInformationDialog();
            
        }
    }; 
}
