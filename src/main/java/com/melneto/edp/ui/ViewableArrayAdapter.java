package com.melneto.edp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists EDPListItems of mixed kinds: each row is drawn by its item, and each RowType is its own
 * view type, so a recycled row only goes back to an item of the same kind.
 */
public class ViewableArrayAdapter extends ArrayAdapter<EDPListItem> {

    /**
     * The row kinds; an item's getViewType is its RowType's ordinal.
     */
    public enum RowType {
        MENU_LIST_ITEM,
        EXAM_MENU_LIST_ITEM,
        HEADER_LIST_ITEM,
        EXAM_HISTORY_LIST_ITEM,
        CLINIC_LIST_ITEM,
        CMS_HEADER_LIST_ITEM,
        CMS_TEXT_LIST_ITEM,
        CMS_BUTTON_LIST_ITEM,
        CMS_IMAGE_LIST_ITEM
    }

    private final LayoutInflater mInflater;

    /**
     * The context is the activity, whose inflater draws the rows.
     */
    public ViewableArrayAdapter(Context context, List<EDPListItem> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mInflater, convertView);
    }
}
