/*
 * Contract for list rows: a row type id and a view builder.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;

public interface EDPListItem {

    int getViewType();

    View getView(LayoutInflater inflater, View convertView);
}
