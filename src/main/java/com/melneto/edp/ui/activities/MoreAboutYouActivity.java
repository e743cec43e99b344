/*
 * Shows MoreAboutYouFragment for the current user inside content_frame. The user comes from the
 * saved instance state or, when none was saved, from the account API, with a progress dialog shown
 * while the request runs. Once a user is at hand, addFragment dismisses that dialog and places the
 * fragment. With no token, or no user in the reply, the activity finishes. mUser is saved on each
 * state save, so a recreated screen with a loaded user skips the network call.
 */
package com.melneto.edp.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.melneto.edp.ui.fragments.MoreAboutYouFragment;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

public class MoreAboutYouActivity extends ActionBarActivity implements CustomAlert.AlertDialogueProvider {
    /**
     * Null until it is restored or loaded. onSaveInstanceState stores it even when null, and a
     * null value makes onCreate load the user again.
     */
    private User mUser;
    private ProgressDialog mProgressDialog;

    private final String TAG_MORE_ABOUT_YOU = "moreaboutyou";
    private final String KEY_USER = "user";

    private MoreAboutYouFragment mMoreAboutYouFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_pane);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (savedInstanceState != null) {
            mUser = (User) savedInstanceState.getSerializable(KEY_USER);
        }

        // After recreation the fragment manager brings the old fragment back under this tag, so a
        // fragment is added only when none is found.
        mMoreAboutYouFragment = (MoreAboutYouFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_MORE_ABOUT_YOU);

        if (mMoreAboutYouFragment == null) {
            if (mUser != null) {
                addFragment(mUser);
            } else {
                loadUser();

            }
        }
    }

    @Override
    public int getDialogueLayout() {
        // Id of the view in activity_single_pane that this activity offers through
        // AlertDialogueProvider to hold dialogs.
        return R.id.alert_container;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_USER, mUser);
    }


    /**
     * Dismisses the loading dialog first; replace keeps exactly one fragment under
     * TAG_MORE_ABOUT_YOU in content_frame. State loss is allowed because the account reply may
     * come after the state was saved; a screen made again from that state loads the user anew.
     */
    private void addFragment(User user) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MoreAboutYouFragment.newInstance(user), TAG_MORE_ABOUT_YOU)
                .commitAllowingStateLoss();
    }

    private void loadUser() {
        // The dialog is shown before the token check, so the early exit below has to dismiss it.
        mProgressDialog = ProgressDialog.show(this, "", "Please wait...");

        String token = EDPApp.getToken();

        if (TextUtils.isEmpty(token)) {
            mProgressDialog.dismiss();
            finish();
            return;
        }

        EDPApp.getApi().account(new Listener<UserResponse>() {

            @Override
            public void onResponse(UserResponse response) {
                // An activity destroyed meanwhile, as on rotation, is replaced by one that loads
                // the user itself.
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                mUser = response.getUser();

                if (mUser == null) {
                    mProgressDialog.dismiss();
                    finish();
                } else {
                    addFragment(mUser);
                }

            }
        }, new ErrorListener<ErrorResponse>() {

            // The dialog is dismissed and the server message is shown as a toast. The activity
            // stays open with no fragment added.
            @Override
            public void onErrorResponse(ErrorResponse error) {
                mProgressDialog.dismiss();
                Messaging.showToast(error.getMessage());
            }
        });
    }
}
