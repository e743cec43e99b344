/*
 * Runs the app's first screen. On view creation it hides the action bar, wires the four entry
 * buttons to one click handler and listens to the KenBurnsView. Each image change there
 * cross-fades the caption to the matching entry of the splash_text array. The buttons lead to
 * login, email sign-up, Facebook login or skipping straight to MainActivity. The Facebook
 * callbacks onSuccess and onError decide where a finished login goes.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.KenBurnsView;
import com.melneto.edp.ui.activities.MainActivity;
import com.pelverio.utils.FacebookUtils;
import com.pelverio.utils.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

public class SplashScreenFragment extends Fragment implements View.OnClickListener,
        KenBurnsView.onImageChangedListener, FacebookUtils.FacebookLoginListener {

    /**
     * Milliseconds for each half of the caption cross-fade, so one caption change takes two
     * seconds from the start of the fade-out to full opacity.
     */
    private static final int        DURATION_TEXT_FADE = 1000;
    private ProgressDialog          mProgressDialog;
    private ArrayList<CharSequence> mInfoBlurbs;
    private TextView                mTextView;
    private KenBurnsView            mKenBurnsView;

    public static SplashScreenFragment newInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash_text string array is copied into a list that onImageChanged indexes by image
        // position, so it needs an entry for every image index the KenBurnsView reports.
        mInfoBlurbs = new ArrayList<>(Arrays.asList(getResources().getTextArray(R.array.splash_text)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash_screen, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast expects the host to be an ActionBarActivity. Turning off the show/hide
        // animation first makes hide() remove the bar at once instead of sliding it away.
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.hide();

        mTextView = (TextView)view.findViewById(R.id.splash_info);

        TextView noEmail = (TextView)view.findViewById(R.id.button_skip_sign_up);
        noEmail.setOnClickListener(this);

        Button emailSignup = (Button)view.findViewById(R.id.button_email_sign_up);
        emailSignup.setOnClickListener(this);

        TextView emailLogin = (TextView)view.findViewById(R.id.button_login);
        emailLogin.setOnClickListener(this);

        Button fbLogin = (Button)view.findViewById(R.id.button_facebook_login);
        fbLogin.setOnClickListener(this);

        mKenBurnsView = (KenBurnsView)view.findViewById(R.id.splash_images);
        mKenBurnsView.setImageChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        // The four listeners set in onViewCreated all arrive here and are told apart by view id;
        // any other id does nothing.
        switch (v.getId()) {
            case R.id.button_login:
                replaceFragment(LoginFragment.newInstance());
                break;
            case R.id.button_facebook_login:
                facebookLogin();
                break;
            case R.id.button_email_sign_up:
                replaceFragment(SignUpFragment.newInstance());
                break;
            case R.id.button_skip_sign_up:
                // The skip is recorded on the app before leaving. finish() drops the splash
                // activity so that Back from MainActivity does not return here.
                EDPApp.setSkipSignup(true);

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    public void facebookLogin() {
        EDPApp.getFacebookUtils().login(getActivity(), this);
    }

    /**
     * The new fragment replaces whatever is in content_frame, and the transaction goes on the back
     * stack, so Back restores this splash screen.
     */
    private void replaceFragment(Fragment newFragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onImageChanged(final int currentIndex) {
        // fade the blurb out, swap in the text for the new image, then fade it back in
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The caption text is swapped in onAnimationEnd, when the old caption is fully
        // transparent, so the change is never seen. The accelerating fade-out and decelerating
        // fade-in meet at zero opacity. currentIndex must be within mInfoBlurbs, or get throws
        // IndexOutOfBoundsException.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mTextView.setText(mInfoBlurbs.get(currentIndex));
                AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
                inAnimation.setDuration(DURATION_TEXT_FADE);
                inAnimation.setInterpolator(new DecelerateInterpolator());
                mTextView.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        outAnimation.setDuration(DURATION_TEXT_FADE);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        mTextView.startAnimation(outAnimation);

    }

    @Override
    public void onSuccess(User user) {
        // Any progress dialog is closed before the result is handled, as onError also does.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // A null user ends here, with nothing stored and no screen change.
        if(user != null)
        {
            EDPAnalytics.log("user_signin", null);

            // The login is kept in the app's Prefs under the keys token and first_name.
            Prefs prefs = EDPApp.getPrefs();
            prefs.set("token", user.getToken());
            prefs.set("first_name", user.getFirstName());

            // A screen left before the reply keeps the session and starts nothing.
            if (getActivity() == null) {
                return;
            }

            // A missing birthdate counts as an unfinished profile, so the user goes to
            // MoreAboutYouFragment with a back-stack entry. Otherwise the user goes straight to
            // MainActivity, and this activity finishes the same way as on the skip path.
            if (user.getBirthdate() == null)
            {
                //new user? Need to provide additional info
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, MoreAboutYouFragment.newInstance(user))
                        .addToBackStack(null)
                        .commit();
            } else {
                //existing user
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onError(ErrorResponse errorObject) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The ErrorResponse message is shown as a toast, and the splash screen stays up so the
        // user can try again.
        Messaging.showToast(errorObject.getMessage());
    }
}
