/*
 * Shows one exam or a content page in a single-pane layout. The fragment that fills the content
 * frame depends on the "learn_more_url" extra and on whether the user is signed in. A supplied URL
 * always opens that page in a CmsPageFragment. Otherwise signed-in users get the exam's
 * ExamDetailFragment, and everyone else gets a CMS page at the exam's own learn-more URL.
 */
package com.melneto.edp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.melneto.edp.EDPApp;
import com.melneto.edp.R;
import com.melneto.edp.models.Exam;
import com.melneto.edp.ui.fragments.CmsPageFragment;
import com.melneto.edp.ui.fragments.ExamDetailFragment;

public class DetailActivity extends BaseActivity {

    private Exam mExam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // The exam is only needed when no "learn_more_url" extra is given.
        mExam = (Exam) getIntent().getSerializableExtra("exam");
        String learnMoreUrl = getIntent().getStringExtra("learn_more_url");

        // Unlike the other activities, this replaces on every creation, also after a restore;
        // replace drops the restored fragment, so the frame holds one fresh copy.
        if (EDPApp.isAuthenticated()) {
            if (learnMoreUrl != null)
                replaceFragment(CmsPageFragment.newInstance(learnMoreUrl));
            else
                replaceFragment(ExamDetailFragment.newInstance(mExam));
        } else {
            if (learnMoreUrl != null)
                replaceFragment(CmsPageFragment.newInstance(learnMoreUrl));
            else
                replaceFragment(CmsPageFragment.newInstance(mExam.getLearnMoreUrl()));
        }

    }

    @Override
    public int getDialogueLayout() {
        return R.id.alert_container;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * No back-stack entry is added, so Back leaves the activity instead of stepping through
     * fragments.
     */
    private void replaceFragment(Fragment newFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .commit();
    }
}
