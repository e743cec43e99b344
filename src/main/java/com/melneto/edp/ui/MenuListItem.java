/*
 * Turns one sidebar menu entry into a list row. The constructor copies the entry's type and URL
 * and makes an icon name by putting "ic_" before its image name. getView fills a new or recycled
 * row with that icon and the entry's name.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melneto.edp.R;
import com.melneto.edp.models.SidebarMenuItem;

public class MenuListItem implements EDPListItem {
	private String mType;
	private String mUrl;
	private String mImageName;
	private SidebarMenuItem mMenuItem;

	public MenuListItem(SidebarMenuItem menuItem) {
		mMenuItem = menuItem;
		mType = menuItem.getType();
		mUrl = menuItem.getUrl();
		mImageName = "ic_" + menuItem.getImageName();
	}
	
	public String getType(){
		return mType;
	}
	
	public String getUrl(){
		return mUrl;
	}
	
	public String getName(){
		return mMenuItem.getName();
	}

	@Override
	public int getViewType() {
		// Rows with the same view type can be recycled for one another, so this row only ever
		// receives menu rows as convertView.
		return ViewableArrayAdapter.RowType.MENU_LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;

		if (convertView == null) {
			view = inflater.inflate(R.layout.list_item_menu, null);
		} else {
			view = convertView;
		}

		ImageView menuImage = (ImageView) view.findViewById(R.id.menu_image);
		// Looks up the drawable by name in this package. getIdentifier returns 0 when no drawable
		// has that name.
		int drawableId = view.getResources().getIdentifier(mImageName,
				"drawable", "com.melneto.edp");
		menuImage.setImageResource(drawableId);
		TextView menuItemName = (TextView) view.findViewById(R.id.menu_item_name);
		menuItemName.setText(mMenuItem.getName());
		return view;
	}

}
