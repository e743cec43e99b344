/*
 * Hosts LanguageSelectionFragment for choosing the app language. It overrides the base class's
 * restart-on-change with a no-op, so a language switch does not recreate this screen. When the
 * fragment reports a selection, the action bar title is set again from its string resource and
 * uses whatever locale the resources now have.
 */
package com.melneto.edp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melneto.edp.R;
import com.melneto.edp.ui.fragments.LanguageSelectionFragment;

import java.util.Locale;

public class LanguageSelectionActivity extends BaseActivity implements
        LanguageSelectionFragment.onLanguageSelectedCallback {

    /**
     * Intent factory used by MainActivity's language menu entry.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, LanguageSelectionActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);
        getSupportActionBar().setElevation(0);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, LanguageSelectionFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onLanguageChanged(Locale locale) {
        // Overrides BaseActivity's restart so this screen stays open while the language is being
        // picked.
        return;
    }

    @Override
    public void onLanguageSelected(Locale locale) {
        getSupportActionBar().setTitle(getString(R.string.title_language_selection));
    }

    @Override
    public int getDialogueLayout() {
        return R.id.alert_container;
    }
}
