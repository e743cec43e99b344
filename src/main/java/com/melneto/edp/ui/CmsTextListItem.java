/*
 * Shows a CMS content entry's text as a plain text row. The view is inflated only when there is no
 * recycled row, and the text is set on every bind so a reused row shows this entry.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melneto.edp.R;
import com.melneto.edp.models.CmsPageContent;

public class CmsTextListItem implements EDPListItem {
    private CmsPageContent mPageContent;

    public CmsTextListItem(CmsPageContent pageContent) {
        mPageContent = pageContent;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.CMS_TEXT_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_cms_text, null);

        TextView cmsText = (TextView) view.findViewById(R.id.cms_text);
        cmsText.setText(mPageContent.getContent());

        return view;
    }
}
