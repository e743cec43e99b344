/*
 * Shows a section heading row built from a layout resource the caller supplies. It fills the
 * heading_text view with the given text, or hides that view when the text is empty.
 */
package com.melneto.edp.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melneto.edp.R;

public class HeadingListItem implements EDPListItem {
    /**
     * Layout resource inflated only when no recycled row is passed in; it must contain a
     * heading_text view.
     */
    private int mResource;
    private CharSequence mHeadingText = "";

    public HeadingListItem(int headingResource, CharSequence headingText) {
        mResource = headingResource;
        mHeadingText = headingText;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.HEADER_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(mResource, null);
        TextView heading = (TextView) view.findViewById(R.id.heading_text);

        // Null or empty text hides the heading view; other text shows it again on a recycled row.
        if (TextUtils.isEmpty(mHeadingText)) {
            heading.setVisibility(View.GONE);
        } else {
            heading.setText(mHeadingText);
            heading.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
