/*
 * Shows a CMS content entry as a button labelled with its content text. Tapping it opens
 * DetailActivity from the owning fragment, with the entry's options URL passed as the
 * learn_more_url extra.
 */
package com.melneto.edp.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.melneto.edp.R;
import com.melneto.edp.models.CmsPageContent;
import com.melneto.edp.ui.activities.DetailActivity;

public class CmsButtonListItem implements EDPListItem, View.OnClickListener {
    private CmsPageContent mPageContent;
    private Fragment mFragment;

    public CmsButtonListItem(Fragment fragment, CmsPageContent pageContent) {
        mPageContent = pageContent;
        mFragment = fragment;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.CMS_BUTTON_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_cms_button, null);

        Button cmsButton = (Button) view.findViewById(R.id.cms_button);
        // The listener is set on every bind, so a recycled button opens the URL of the entry it
        // now shows.
        cmsButton.setOnClickListener(this);
        cmsButton.setText(mPageContent.getContent());

        return view;
    }

    @Override
    public void onClick(View v) {
        String url = mPageContent.getOptions().getUrl();

        Intent intent = new Intent(mFragment.getActivity(), DetailActivity.class);
        // FLAG_ACTIVITY_NO_ANIMATION skips the window transition when the detail screen opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("learn_more_url", url);
        mFragment.startActivity(intent);
    }
}
