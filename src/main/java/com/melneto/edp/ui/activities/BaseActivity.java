/*
 * Shared base for the app's activities. It wraps the base context for Calligraphy, creates a
 * LocaleManager with this activity as its language listener, and forwards onResume to it. When the
 * language changes, it restarts the activity without animation. Subclasses still supply
 * getDialogueLayout for CustomAlert.
 */
package com.melneto.edp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.melneto.edp.CustomAlert;
import com.melneto.edp.LocaleManager;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends ActionBarActivity implements
        LocaleManager.onLanguageSetListener, CustomAlert.AlertDialogueProvider {

    private LocaleManager mLocaleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The manager is created here, after the base context is attached and before onCreate, so
        // it already exists when onResume forwards to it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        mLocaleManager = new LocaleManager(this);
        mLocaleManager.setOnLanguageSetListener(this);
    }

    public LocaleManager getLocaleManager() {
        return mLocaleManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocaleManager.onResume();
    }

    @Override
    public void onLanguageChanged(Locale locale) {
        // Recreates the screen under the new locale: finish this instance, then start a copy of
        // the launching intent so the same extras arrive again. The no-animation flag and
        // overridePendingTransition(0, 0) hide the swap.
        finish();
        Intent intent = new Intent(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
