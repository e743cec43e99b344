/*
 * Profile screen shown after sign-up. It collects a birthdate, four family-history check boxes and
 * a BRCA choice from a child selector, then sends them to the server as an account update. The
 * User arrives serialized in the arguments and is read in onCreate, and onViewCreated wires the
 * views and fills them from it through setupContent. The date picker writes the chosen date back
 * onto that User, so updateAccount reads the birthdate from the User but reads the check boxes
 * straight from the views. A successful update opens the main activity and finishes this one, and
 * a failed one shows the server's messages.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.EdpDatePickerDialog;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.activities.MainActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.Date;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MoreAboutYouFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_USER = "user";

    private ProgressDialog mProgressDialog;
    private User mUser;
    private TextView mBirthdate;
    private CheckBox mRadioMe;
    private CheckBox mRadioMother;
    private CheckBox mRadioSister;
    private CheckBox mRadioDaughter;
    /**
     * Child fragment declared in this fragment's layout under brca_selector; it is found through
     * the child fragment manager, not by view id.
     */
    private BrcaSelectorFragment mBrcaSelectorFragment;

    /**
     * Callers should build the fragment through this factory: the User travels in the arguments
     * bundle, and onCreate reads it back under KEY_USER.
     */
    public static MoreAboutYouFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_USER, user);
        MoreAboutYouFragment fragment = new MoreAboutYouFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = (User) getArguments().getSerializable(KEY_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_about_you, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are looked up through the activity's view hierarchy, not through the view
        // passed in.
        Button saveButton = (Button) getActivity().findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        View birthdateButton = getActivity().findViewById(R.id.button_birthdate);
        birthdateButton.setOnClickListener(this);

        mBirthdate = (TextView) getActivity().findViewById(R.id.text_birthdate);

        // Each history box sends its clicks to onClick, which has no case for these ids, so a
        // click only toggles the box; its checked state is read when saving.
        mRadioMe = (CheckBox) getActivity().findViewById(R.id.has_history_me);
        mRadioMe.setOnClickListener(this);

        mRadioMother = (CheckBox) getActivity().findViewById(R.id.has_history_mother);
        mRadioMother.setOnClickListener(this);

        mRadioSister = (CheckBox) getActivity().findViewById(R.id.has_history_sister);
        mRadioSister.setOnClickListener(this);

        mRadioDaughter = (CheckBox) getActivity().findViewById(R.id.has_history_daughter);
        mRadioDaughter.setOnClickListener(this);

        mBrcaSelectorFragment = (BrcaSelectorFragment) getChildFragmentManager().findFragmentById(R.id.brca_selector);

        setupContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so standard navigation and the profile title are set again
        // whenever this screen comes back to the front.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(getString(R.string.title_profile));
        actionBar.show();
    }

    /**
     * This does nothing when mUser is null. An empty birthdate leaves the label as the layout sets
     * it. Otherwise the stored string is shown in DateFormat.LONG for the current locale.
     */
    private void setupContent() {
        if (mUser != null) {
            String dob = mUser.getBirthdate();
            if (!TextUtils.isEmpty(dob)) {
                mBirthdate.setText(Date.reformatDateString(mUser.getBirthdate(),
                        DateFormat.LONG, getResources().getConfiguration().locale));
            }

            mRadioMe.setChecked(mUser.hasHistoryMe());
            mRadioMother.setChecked(mUser.hasHistoryMother());
            mRadioSister.setChecked(mUser.hasHistorySister());
            mRadioDaughter.setChecked(mUser.hasHistoryDaughter());

            mBrcaSelectorFragment.setBrca(mUser.getBRCAPositive());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_birthdate:
                // Without a User there is no date to start from, so no picker is shown. The stored
                // birthdate string is converted to milliseconds to preset the picker, and the
                // current time is passed alongside it.
                if (mUser != null) {
                    long birthdate = Date.stringToMilliseconds(mUser.getBirthdate());
                    EdpDatePickerDialog.show(getActivity(), dateSetListener, birthdate, Calendar.getInstance());
                }
                break;
            case R.id.button_save:
                updateAccount();
                break;
        }
    }

    /**
     * The progress dialog opened here is closed by whichever callback answers. Booleans go as
     * "true" or "false" through String.valueOf, so a checked mother box sends
     * has_history_mother=true.
     */
    private void updateAccount() {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        Map<String, String> params = new HashMap<>();
        // Read from the User rather than the label, because the picker listener stores the
        // machine-format string on the User while the label holds localized text.
        params.put("birthdate", mUser.getBirthdate());
        params.put("has_history_me", String.valueOf(mRadioMe.isChecked()));
        params.put("has_history_sister", String.valueOf(mRadioSister.isChecked()));
        params.put("has_history_daughter", String.valueOf(mRadioDaughter.isChecked()));
        params.put("has_history_mother", String.valueOf(mRadioMother.isChecked()));

        // With nothing chosen, brca_positive is left out of the request instead of being sent
        // empty.
        if (mBrcaSelectorFragment.hasSelection()) {
            params.put("brca_positive", mBrcaSelectorFragment.getSelection());
        }

        EDPApp.getApi().accountUpdate(params, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                // Opens the main screen flagged as logged in, with no transition animation, then
                // finishes the current activity.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("LOGGED_IN", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                mProgressDialog.dismiss();
                getActivity().finish();
            }
        }, errorListener);
    }

    /**
     * With no field errors, the top-level message shows as a toast. Otherwise each message of each
     * field becomes a bullet line; two messages give "• first" and "• second" on separate lines,
     * in a modal titled with the top-level message. The activity must implement
     * CustomAlert.AlertDialogueProvider for the cast to succeed.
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
                for (ErrorResponse.ApiError error : errors) {
                    for (String message : error.getMessages()) {
                        sb.append(Html.fromHtml("&bull; " + message + "<br/>"));
                    }
                }
                Messaging.showModal(getActivity(), (CustomAlert.AlertDialogueProvider) getActivity(), errorObject.getMessage(), sb.toString(), 12);
            }
        }
    };

    /**
     * DatePicker months are 0-based, like Calendar's, so they pass straight through: 15 March 1980
     * arrives as month 2. set() replaces only the date fields, so the current time of day stays in
     * the milliseconds. The machine string goes on the user and the localized DateFormat.LONG
     * string goes in the label.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            long milliseconds = calendar.getTimeInMillis();
            // Both strings come from the same milliseconds, so the stored value and the label
            // describe the same day.
            mUser.setBirthdate(Date.millisecondsToDateString(milliseconds));
            mBirthdate.setText(Date.millisecondsToDateString(milliseconds, DateFormat.LONG, getResources().getConfiguration().locale));
        }
    };
}
