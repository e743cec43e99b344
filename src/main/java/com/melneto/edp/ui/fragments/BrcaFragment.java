/*
 * Asks for the BRCA answer during setup and saves it. onViewCreated loads the account, preselects
 * the stored answer in the child BrcaSelectorFragment and keeps the user in mUser. The skip and
 * continue buttons write an answer onto mUser and call updateAccount, which sends only
 * brca_positive and then replaces this screen with ExamsFragment. The more-info link opens a modal
 * with the BRCA explanation. Loading and saving share errorListener and the mProgressDialog field.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.HashMap;
import java.util.Map;

public class BrcaFragment extends Fragment implements View.OnClickListener {



    private BrcaSelectorFragment mSelectorFragment;
    private ProgressDialog mProgressDialog;
    private User mUser;
    /**
     * Answer sent by the skip button in place of Yes, No or Not Sure.
     */
    private static final String SKIPPED = "Skipped";


    public static BrcaFragment newInstance() {
        return new BrcaFragment();
    }

    public BrcaFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brca, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button skipButton = (Button) view.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(this);

        Button continueButton = (Button) view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(this);

        TextView moreInfo = (TextView) view.findViewById(R.id.more_info);
        // The underline is set in code through the paint flags so the text reads as a link.
        moreInfo.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        moreInfo.setOnClickListener(this);

        mProgressDialog = LoadingProgressDialog.show(getActivity());
        EDPApp.getApi().account(new Listener<UserResponse>() {

            @Override
            public void onResponse(UserResponse response, Map<String, String> headers) {
                mProgressDialog.dismiss();
                mUser = response.getUser();
                // setBrca checks the matching button, which sets the selector's selection too, so
                // continue sends that value even if the user touches nothing.
                mSelectorFragment.setBrca(mUser.getBRCAPositive());
            }
        }, errorListener);

        // The selector is a child fragment declared in fragment_brca and is found by its id.
        mSelectorFragment = (BrcaSelectorFragment) getChildFragmentManager()
                .findFragmentById(R.id.brca_selector);
    }

    /**
     * Used for both the account load and the update. It dismisses the current dialog and shows the
     * server message as a toast, leaving the screen in place.
     */
    ErrorListener<ErrorResponse> errorListener = new ErrorListener<ErrorResponse>() {

        @Override
        public void onErrorResponse(ErrorResponse error) {
            mProgressDialog.dismiss();
            Messaging.showToast(error.getMessage());

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_info:
            // label_brca shares the more-info handling; both show the same title and prompt
            // strings as the selector's own dialog.
            case R.id.label_brca:
                String title = getString(R.string.action_brca_segway_more_info);
                String info = getString(R.string.form_prompt_brca);
                Messaging.showModal(getActivity(),(CustomAlert.AlertDialogueProvider)getActivity(),
                        title, info);

                break;

            case R.id.button_skip:
                // setBrca maps "Skipped" to no radio button, so showing this value later leaves
                // none checked. Like continue, it waits for the account to load.
                if (mUser != null) {
                    mUser.setBRCAPositive(SKIPPED);
                    updateAccount();
                }
                break;

            case R.id.button_continue:
                // With no selection, the answer already stored on the user is sent unchanged, so
                // nothing is sent before the account has loaded.
                if (mUser != null) {
                    if (mSelectorFragment.hasSelection()) {
                        mUser.setBRCAPositive(mSelectorFragment.getSelection());
                    }

                    updateAccount();
                }
                break;
        }
    }
    
    /**
     * Requires mUser to be non-null, which both callers check. The request carries only
     * brca_positive, so no other profile field is sent.
     */
    private void updateAccount() {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        Map<String, String> params = new HashMap<String, String>();
        params.put("brca_positive", mUser.getBRCAPositive());

        EDPApp.getApi().accountUpdate(params, new Listener<UserResponse>() {

            @Override
            public void onResponse(UserResponse response, Map<String, String> headers) {
                mProgressDialog.dismiss();

                User user = response.getUser();
                Map<String, String> params = new HashMap<String, String>();
                params.put("first name", user.getFirstName());
                params.put("last name", user.getLastName());
                params.put("email", user.getEmail());

                // On success the screen moves on: ExamsFragment replaces this fragment in
                // content_frame.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, ExamsFragment.newInstance(), "ExamsFragment")
                        .commit();

            }
        }, errorListener);
    }
}
