/*
 * Lets the user view and edit their profile: name, email, an optional new password, birthdate,
 * family history checkboxes and the BRCA answer. onViewCreated wires the views and then loads the
 * account; the reply becomes mUser and fills the form through setupContent. The birthdate button
 * opens a picker whose listener writes to mUser and the label. The save button sends the form
 * through updateAccount, which on success stores the first name in prefs and swaps in
 * ExamsFragment. Both requests share errorListener and the single mProgressDialog field.
 */
package com.melneto.edp.ui.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.EdpDatePickerDialog;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;
import com.pelverio.utils.Prefs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment implements View.OnClickListener {

    private ProgressDialog mProgressDialog;
    /**
     * Null until the account request answers. The birthdate and save buttons do nothing while it
     * is null.
     */
    private User mUser;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * Child fragment declared in the layout at brca_selector; it supplies the BRCA answer that is
     * sent on save.
     */
    private BrcaSelectorFragment mBrcaSelectorFragment;

    private TextView mBirthdate;
    private EditText mPasswordConfirmation;
    private CheckBox mRadioMe;
    private CheckBox mRadioMother;
    private CheckBox mRadioSister;
    private CheckBox mRadioDaughter;
    private static final String TAG = "my_account";


    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    public AccountFragment() {
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirstName = (EditText) getActivity().findViewById(R.id.text_first_name);
        mLastName = (EditText) getActivity().findViewById(R.id.text_last_name);
        mEmail = (EditText) getActivity().findViewById(R.id.text_email);

        mPassword = (EditText) getActivity().findViewById(R.id.text_password);

        mPasswordConfirmation = (EditText) getActivity().findViewById(R.id.text_confirm_password);

        View birthdateButton = getActivity().findViewById(R.id.button_birthdate);
        birthdateButton.setOnClickListener(this);
        mBirthdate = (TextView) getActivity().findViewById(R.id.text_birthdate);

        mRadioMe = (CheckBox) getActivity().findViewById(R.id.has_history_me);
        mRadioMe.setOnClickListener(this);
        mRadioMother = (CheckBox) getActivity().findViewById(R.id.has_history_mother);
        mRadioMother.setOnClickListener(this);
        mRadioSister = (CheckBox) getActivity().findViewById(R.id.has_history_sister);
        mRadioSister.setOnClickListener(this);
        mRadioDaughter = (CheckBox) getActivity().findViewById(R.id.has_history_daughter);
        mRadioDaughter.setOnClickListener(this);

        mBrcaSelectorFragment = (BrcaSelectorFragment) getChildFragmentManager()
                .findFragmentById(R.id.brca_selector);

        Button saveButton = (Button) getActivity().findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        // The dialog stays up until the account reply or errorListener dismisses it.
        mProgressDialog = LoadingProgressDialog.show(getActivity());
        EDPApp.getApi().account(new Listener<UserResponse>() {

            @Override
            public void onResponse(UserResponse response, Map<String, String> headers) {
                mProgressDialog.dismiss();
                mUser = response.getUser();
                setupContent();
            }
        }, errorListener);

        // Logged under TAG once per view creation.
        EDPAnalytics.logFragment(TAG, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBarActivity parentActivity = (ActionBarActivity) getActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // The action bar belongs to the activity, so the title and mode are set again on each
        // resume rather than once.
        actionBar.setTitle(getString(R.string.title_profile));
        actionBar.show();
    }


    private void setupContent() {

        // A null user in the reply leaves the form blank and mUser null, so save and the picker
        // stay inactive.
        if (mUser != null) {

            mFirstName.setText(mUser.getFirstName());
            mLastName.setText(mUser.getLastName());
            mEmail.setText(mUser.getEmail());

            String dob = mUser.getBirthdate();
            // The stored birthdate string is shown as a DateFormat.LONG date in the device locale.
            // An empty one leaves the label as the layout has it.
            if (!TextUtils.isEmpty(dob)) {
                mBirthdate.setText(Date.reformatDateString(
                        mUser.getBirthdate(),
                        DateFormat.LONG,
                        getResources().getConfiguration().locale));
            }

            mRadioMe.setChecked(mUser.hasHistoryMe());
            mRadioMother.setChecked(mUser.hasHistoryMother());
            mRadioSister.setChecked(mUser.hasHistorySister());
            mRadioDaughter.setChecked(mUser.hasHistoryDaughter());
            // setBrca checks the matching radio button, which also fires the selector's
            // onCheckedChanged. As a result, hasSelection is true afterwards for Yes, No or Not
            // Sure, but not for other stored values.
            mBrcaSelectorFragment.setBrca(mUser.getBRCAPositive());

        }
    }

    private void updateAccount() {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        // Every value is a string; the checkboxes become "true" or "false" through String.valueOf.
        Map<String, String> params = new HashMap<String, String>();

        params.put("first_name", mFirstName.getText().toString());
        params.put("last_name", mLastName.getText().toString());
        params.put("email", mEmail.getText().toString());

        // Empty password fields are left out, so a blank pair sends no password. Each field is
        // checked on its own, so one filled field is sent without the other.
        if (!mPassword.getText().toString().isEmpty()) {
            params.put("password", mPassword.getText().toString());

        }

        if (!mPasswordConfirmation.getText().toString().isEmpty()) {
            params.put("password_confirmation",mPasswordConfirmation.getText().toString());

        }


        // The birthdate comes from mUser, which the date picker updates, not from the label text.
        params.put("birthdate", mUser.getBirthdate());

        params.put("has_history_me", String.valueOf(mRadioMe.isChecked()));
        params.put("has_history_sister", String.valueOf(mRadioSister.isChecked()));
        params.put("has_history_daughter", String.valueOf(mRadioDaughter.isChecked()));
        params.put("has_history_mother", String.valueOf(mRadioMother.isChecked()));
        
        
        if (mBrcaSelectorFragment.hasSelection()) {
            params.put("brca_positive", mBrcaSelectorFragment.getSelection());
        }

        EDPApp.getApi().accountUpdate(params, new Listener<UserResponse>() {

            @Override
            public void onResponse(UserResponse response, Map<String, String> headers) {
                mProgressDialog.dismiss();

                User user = response.getUser();

                Prefs prefs = EDPApp.getPrefs();
                // Only the first name from the reply is copied into prefs.
                prefs.set("first_name", user.getFirstName());

                // On success the profile is left: ExamsFragment replaces the content of
                // content_frame under the tag "ExamsFragment".
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, ExamsFragment.newInstance(), "ExamsFragment")
                        .commit();

            }
        }, errorListener);
    }

    /**
     * Shared by the load and the save request, it dismisses whichever dialog mProgressDialog holds
     * at that moment. A reply with no field errors shows its message as a toast. Otherwise every
     * message of every ApiError becomes one bullet line in a modal titled with the overall
     * message. For example, errors with messages ["taken"] and ["too short", "no match"] give
     * three lines.
     */
    ErrorListener<ErrorResponse> errorListener = new ErrorListener<ErrorResponse>() {


        @Override
        public void onErrorResponse(ErrorResponse errorObject) {
            mProgressDialog.dismiss();

            ArrayList<ErrorResponse.ApiError> errors = errorObject.getApiErrors();

            if (errors.isEmpty()) {
                Messaging.showToast(errorObject.getMessage());
            } else {

                StringBuilder sb = new StringBuilder();

                for (ErrorResponse.ApiError apiError : errors) {

                    for (String message : apiError.getMessages()) {
                        // Html.fromHtml turns &bull; into a bullet character and <br/> into a line
                        // break, and appending the Spanned keeps only its text.
                        sb.append(Html.fromHtml("&bull; " + message + "<br/>"));
                    }
                }

                // The activity must implement CustomAlert.AlertDialogueProvider, or this cast
                // fails.
                Messaging.showModal(getActivity(),(CustomAlert.AlertDialogueProvider)getActivity(),
                        errorObject.getMessage(), sb.toString(), 12);

            }


        }
    };

   

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Calendar.getInstance starts at the current time, so only the date fields change and
            // the current time of day stays in the millisecond value.
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            long newMilliseconds = c.getTimeInMillis();

            // The model gets the API-format string and the label gets DateFormat.MEDIUM in the
            // device locale.
            mUser.setBirthdate(Date.millisecondsToDateString(newMilliseconds));
            mBirthdate.setText(Date.millisecondsToDateString(newMilliseconds,
                    DateFormat.MEDIUM, getResources().getConfiguration().locale));
        }
    };


    @Override
    public void onClick(View v) {
        Calendar cal;
        long birthdate;

        switch (v.getId()) {
            case R.id.button_birthdate:

                if (mUser != null) {
                    // The stored birthdate string is turned into milliseconds to preselect the
                    // picker, and a Calendar for the current time is passed along with it.
                    birthdate = Date.stringToMilliseconds(mUser.getBirthdate());
                    cal = Calendar.getInstance();
                    EdpDatePickerDialog.show(getActivity(), dateSetListener, birthdate, cal);
                }


                break;


            case R.id.button_save:
                // Saving, like the picker, waits for the account: until it has loaded there is no
                // birthdate to send. getSelection returns "Not Sure" when nothing is chosen, yet
                // updateAccount sends brca_positive only if a choice was made.
                if (mUser != null) {
                    // The value stored on mUser here is not what is sent; updateAccount reads the
                    // selector again.
                    mUser.setBRCAPositive(mBrcaSelectorFragment.getSelection());
                    updateAccount();
                }


                break;
        }
    }
}
