/*
 * Shows a CMS content entry's text in a header-styled row. The header layout is inflated only when
 * the adapter has no row to recycle, and the item reports the header row type so the adapter hands
 * it only header rows.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melneto.edp.R;
import com.melneto.edp.models.CmsPageContent;

public class CmsHeaderListItem implements EDPListItem {
    private CmsPageContent mPageContent;

    public CmsHeaderListItem(CmsPageContent pageContent) {
        mPageContent = pageContent;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.CMS_HEADER_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_cms_header, null);

        TextView cmsHeader = (TextView) view.findViewById(R.id.cms_header);
        cmsHeader.setText(mPageContent.getContent());

        return view;
    }
}
