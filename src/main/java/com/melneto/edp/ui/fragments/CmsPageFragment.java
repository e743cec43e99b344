/*
 * Shows one content page, fetched by its URL, as a list of typed rows. newInstance stores the URL
 * in the fragment's arguments and onCreate reads it back. onViewCreated requests the page while a
 * loading dialog is shown. The reply sets the action bar title, builds one row for each recognised
 * content entry, keeps the share text and logs the view. The share action sends that text through
 * a chooser and does nothing until a page has loaded.
 */
package com.melneto.edp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.models.CmsPage;
import com.melneto.edp.models.CmsPageContent;
import com.melneto.edp.ui.CmsButtonListItem;
import com.melneto.edp.ui.CmsHeaderListItem;
import com.melneto.edp.ui.CmsImageListItem;
import com.melneto.edp.ui.CmsTextListItem;
import com.melneto.edp.ui.EDPListItem;
import com.melneto.edp.ui.LoadingProgressDialog;
import com.melneto.edp.ui.ViewableArrayAdapter;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CmsPageFragment extends ListFragment {

    /**
     * Key for the page URL in the arguments bundle.
     */
    private static final String KEY_PAGE_URL = "pageUrl";
    private static final String TAG = "cms_page";
    private String mPageUrl;
    private ProgressDialog mProgressDialog;
    /**
     * Null until a page has loaded; the share action checks it.
     */
    private String mShareCopy;

    public static CmsPageFragment newInstance(String pageUrl) {
        Bundle bundle = new Bundle();
        // Fragment arguments are kept when the system re-creates the fragment, so the URL survives
        // re-creation.
        bundle.putString(KEY_PAGE_URL, pageUrl);

        CmsPageFragment fragment = new CmsPageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments set by newInstance.
        mPageUrl = getArguments().getString(KEY_PAGE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cms_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Menu items appear only after the view exists; onCreateOptionsMenu adds the share item.
        setHasOptionsMenu(true);

        mProgressDialog = LoadingProgressDialog.show(getActivity());
        EDPApp.getApi().cmsPage(mPageUrl, new Listener<CmsPage>() {
            @Override
            public void onResponse(CmsPage response) {
                // A page left before the reply has no view to fill; it loads again when shown.
                if (getView() == null) {
                    return;
                }
                setupActionBar(response);
                setupPageContent(response.getContents());
                mShareCopy = response.getShareCopy();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("url", mPageUrl);
                EDPAnalytics.logFragment(TAG, params);
                // The dialog is dismissed only after the title and rows have been built.
                mProgressDialog.dismiss();
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                mProgressDialog.dismiss();
                // On error the list stays empty and the message is shown as a toast.
                Messaging.showToast(errorObject.getMessage());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still pending when the view goes has its dialog closed with it.
        mProgressDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.learn_more, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_share:
                // Before a page has loaded, or after a failed load, the item is consumed without
                // starting a share.
                if (mShareCopy != null) {
                    EDPAnalytics.logButton("shared", null);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareCopy);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setupActionBar(CmsPage cmsPage) {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // An empty name leaves whatever title the action bar already had.
        if (!TextUtils.isEmpty(cmsPage.getName())) {
            actionBar.setTitle(cmsPage.getName());
        }
        actionBar.show();
    }

    private void setupPageContent(ArrayList<CmsPageContent> pageContents) {
        ArrayList<EDPListItem> litems = new ArrayList<EDPListItem>();
        // Removes every null entry from the response's list in place before the rows are built.
        pageContents.removeAll(Collections.singleton(null));

        for (CmsPageContent pageContent : pageContents) {
            String type = pageContent.getType();
            // Entries of any other type are skipped. For example, the types header, text, other
            // and link produce three rows.
            if (type.equals("header")) {
                litems.add(new CmsHeaderListItem(pageContent));
            } else if (type.equals("text")) {
                litems.add(new CmsTextListItem(pageContent));
            } else if (type.equals("link")) {
                // Link rows get this fragment, unlike the other row types.
                litems.add(new CmsButtonListItem(this, pageContent));
            } else if (type.equals("media")) {
                litems.add(new CmsImageListItem(pageContent));
            }
        }

        // ViewableArrayAdapter receives the built rows as its data.
        ViewableArrayAdapter adapter = new ViewableArrayAdapter(getActivity(), litems);
        setListAdapter(adapter);
    }

}
