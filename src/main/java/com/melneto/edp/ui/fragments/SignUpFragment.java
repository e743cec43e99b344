/*
 * Sign-up form that posts the email, the password and its confirmation, and both names to the
 * server. On success it stores the returned token and first name in preferences. It then replaces
 * the content frame with MoreAboutYouFragment for the new user, adding the change to the back
 * stack. On failure it shows the server's messages as a toast or as a bulleted modal.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignUpFragment extends Fragment implements View.OnClickListener {

    private TextView mEmail;
    private TextView mFirstName;
    private TextView mLastName;
    private TextView mPassword;
    private TextView mPasswordConfirmation;
    private TextView mInfo;
    private ProgressDialog mProgressDialog;

    /**
     * Needs no arguments, so a plain constructor call is enough.
     */
    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_signup));
        actionBar.show();

        // The fields are found through the activity's view hierarchy, not through the inflated
        // view.
        mEmail = (TextView) getActivity().findViewById(R.id.text_email);
        mPassword = (TextView) getActivity().findViewById(R.id.text_password);
        mPasswordConfirmation = (TextView) getActivity().findViewById(R.id.text_confirm_password);
        mFirstName = (TextView) getActivity().findViewById(R.id.text_first_name);
        mLastName = (TextView) getActivity().findViewById(R.id.text_last_name);
        mInfo = (TextView) getActivity().findViewById(R.id.sign_up_information);
        Button signUpButton = (Button) getActivity().findViewById(R.id.button_email_sign_up);
        signUpButton.setOnClickListener(this);
    }

    /**
     * Only the sign-up button is registered here, so any click counts as a submit. Field texts are
     * sent exactly as typed.
     */
    @Override
    public void onClick(View v) {

        mProgressDialog = LoadingProgressDialog.show(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", mEmail.getText().toString());
        params.put("password", mPassword.getText().toString());
        params.put("password_confirmation", mPasswordConfirmation.getText().toString());
        params.put("first_name", mFirstName.getText().toString());
        params.put("last_name", mLastName.getText().toString());
        EDPApp.getApi().signUp(params, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {

                // Dismissed before the user check, so a response without a user leaves the form on
                // screen with nothing else done.
                mProgressDialog.dismiss();
                User user = response.getUser();
                if (user != null) {
                    EDPAnalytics.log("user_registered", null);

                    // Saved under the keys token and first_name before the next screen is shown.
                    Prefs prefs = EDPApp.getPrefs();
                    prefs.set("token", user.getToken());
                    prefs.set("first_name", user.getFirstName());

                    // addToBackStack means Back from the profile screen returns to this form.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, MoreAboutYouFragment.newInstance(user))
                            .addToBackStack(null)
                            .commit();
                }
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                mProgressDialog.dismiss();
                // Same handling as the profile screen. No field errors give a toast of the
                // top-level message. Otherwise every message of every field becomes a bullet line
                // in a modal titled with that message, and the activity must implement
                // CustomAlert.AlertDialogueProvider for the cast to succeed.
                ArrayList<ErrorResponse.ApiError> errors = errorObject.getApiErrors();
                if (errors.isEmpty()) {
                    Messaging.showToast(errorObject.getMessage());
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (ErrorResponse.ApiError error : errors) {
                        for (String message : error.getMessages()) {
                            sb.append(Html.fromHtml("&bull; " + message + "<br/>"));
                        }
                    }
                    Messaging.showModal(getActivity(), (CustomAlert.AlertDialogueProvider) getActivity(), errorObject.getMessage(), sb.toString(), 12);
                }
            }
        });
    }
}
