/*
 * Single-pane screen with an up button that hosts an ExamHistoryFragment; the fragment is added
 * only on first creation, because the fragment manager restores it after recreation.
 */
package com.melneto.edp.ui.activities;

import android.os.Bundle;

import com.melneto.edp.R;
import com.melneto.edp.ui.fragments.ExamHistoryFragment;

public class HistoryActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, ExamHistoryFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public int getDialogueLayout() {
        // Tells CustomAlert which view in this layout holds alerts.
        return R.id.alert_container;
    }

}
