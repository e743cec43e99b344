/*
 * Signs a user in by email and password or through Facebook, and requests a password reset for the
 * entered email. Each action shows a progress dialog that its reply callbacks dismiss. A
 * successful sign-in stores the token and first name in prefs and then opens MainActivity. Email
 * sign-in also applies the user's preferred locale, or asks the API to update it when there is
 * none. Facebook sign-in instead sends users with no birthdate to MoreAboutYouFragment. Errors
 * appear as a toast of the server message.
 */
package com.melneto.edp.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.LocaleManager;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.MessageResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.activities.BaseActivity;
import com.melneto.edp.ui.activities.MainActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.utils.FacebookUtils;
import com.pelverio.utils.Prefs;

import java.util.Locale;

public class LoginFragment extends Fragment implements View.OnClickListener, FacebookUtils.FacebookLoginListener {
    /**
     * Shared by all three actions; each one shows a new dialog, and its callbacks dismiss the one
     * shown last.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Read only when a button is tapped, so the request uses whatever text is entered at that
     * moment.
     */
    private TextView mEmail;
    private TextView mPassword;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionBar();

        mEmail = (TextView) view.findViewById(R.id.text_email);
        mPassword = (TextView) view.findViewById(R.id.text_password);

        Button loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        View forgotPassword = view.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);

        Button facebookButton = (Button) view.findViewById(R.id.button_facebook_login);
        facebookButton.setOnClickListener(this);
    }

    private void setupActionBar() {
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.button_login_confirm));
        actionBar.show();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.button_login:
                login();
                break;
            case R.id.button_facebook_login:
                // Dismissed in onSuccess or onError, which FacebookUtils calls on this fragment.
                mProgressDialog = LoadingProgressDialog.show(getActivity());

                EDPApp.getFacebookUtils().login(getActivity(), this);
                break;
            case R.id.forgot_password:
                forgotPassword();
                break;
        }
    }

    private void login() {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        EDPApp.getApi().signIn(email, password, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                // The dialog is dismissed before the user check, so a reply without a user closes
                // the dialog and leaves the screen as it is, with no message.
                mProgressDialog.dismiss();

                User user = response.getUser();

                if (user != null) {
                    EDPAnalytics.log("user_signin", null);
                    Prefs prefs = EDPApp.getPrefs();
                    // Stored before the activity check so the session survives even if the screen
                    // is gone. ExamsFragment reads first_name for its greeting.
                    prefs.set("token", user.getToken());
                    prefs.set("first_name", user.getFirstName());

                    // A screen left before the reply keeps the session and starts nothing.
                    if (getActivity() == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    final Activity current = getActivity();
                    // When the user signs in, the locale of the current activity is updated as well
                    if ( current != null) {
                        // Locale handling needs a BaseActivity host, and any other host throws
                        // here.
                        if (!(current instanceof BaseActivity)) {
                            throw new RuntimeException(
                                    "The LoginFragment must be used in a Activity extending BaseActivity for it to handle locale properly!"
                            );

                        } else {
                            // set locale if user has it, if not, send a call to update user's preferred locale
                            LocaleManager manager = ((BaseActivity) current).getLocaleManager();
                            // A stored preference wins; otherwise the API is asked to update the
                            // user's locale and its reply is not acted on here.
                            if (user.hasPreferredLocale()) {
                                Locale pref = user.getPreferredLocale();
                                manager.setLocale(pref);
                            } else {
                                Log.d("Login Fragment", "Updating the users locale!");
                                EDPApp.getApi().updateLocale(new Listener<UserResponse>() {
                                    @Override
                                    public void onResponse(UserResponse response) {
                                        super.onResponse(response);
                                    }
                                }, new ErrorListener<ErrorResponse>() {
                                    @Override
                                    public void onErrorResponse(ErrorResponse errorObject) {
                                        super.onErrorResponse(errorObject);
                                    }
                                });
                            }
                        }
                    }

                    // MainActivity opens only after locale handling, and the host is finished so
                    // Back does not return to sign-in.
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse error) {
                mProgressDialog.dismiss();

                // Dismiss comes first, then the server's error message is shown.
                Messaging.showToast(error.getMessage());
            }
        });
    }

    private void forgotPassword() {
        mProgressDialog = LoadingProgressDialog.show(getActivity());

        // Only the email is sent; the server's message is shown on both success and failure.
        String email = mEmail.getText().toString();

        EDPApp.getApi().resetPassword(email, new Listener<MessageResponse>() {
            @Override
            public void onResponse(MessageResponse response) {
                mProgressDialog.dismiss();
                Messaging.showToast(response.getMessage());
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                mProgressDialog.dismiss();
                Messaging.showToast(errorObject.getMessage());
            }
        });
    }

    @Override
    public void onSuccess(User user) {
        // Dismisses the dialog shown by the Facebook button before anything else.
        mProgressDialog.dismiss();

        if (user != null) {
            EDPAnalytics.log("user_signin", null);

            Prefs prefs = EDPApp.getPrefs();
            prefs.set("token", user.getToken());
            prefs.set("first_name", user.getFirstName());

            // A screen left before the reply keeps the session and starts nothing.
            if (getActivity() == null) {
                return;
            }

            // A user with no birthdate is asked for more details in the same activity, on the back
            // stack. Otherwise the flow matches email sign-in, but without locale handling.
            if (user.getBirthdate() == null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, MoreAboutYouFragment.newInstance(user))
                        .addToBackStack(null)
                        .commit();
            } else {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                getActivity().finish();
            }
        }
    }

    @Override
    public void onError(ErrorResponse errorObject) {
        // Called by FacebookUtils when the Facebook login fails.
        mProgressDialog.dismiss();

        Messaging.showToast(errorObject.getMessage());
    }
}
