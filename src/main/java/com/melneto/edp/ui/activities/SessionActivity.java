/*
 * Hosts the splash screen and passes activity results on to the Facebook SDK session.
 * SplashScreenFragment is added only on first creation, since after recreation the fragment
 * manager restores it.
 */
package com.melneto.edp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.facebook.Session;
import com.melneto.edp.R;
import com.melneto.edp.ui.fragments.SplashScreenFragment;

public class SessionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_pane);
        

        ActionBar actionbar = getSupportActionBar();
        actionbar.setElevation(0);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, SplashScreenFragment.newInstance())

                    .commit();

        }

    }
    @Override
    public int getDialogueLayout() {
        return R.id.alert_container;

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the active Facebook Session so that a login started from this
        // screen can complete. super runs first so the fragments get the result too.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

}
