/*
 * The Gson target for the menu reply. It reads the "menu_items" array and a "message".
 * getMenuItems returns the parsed list itself, which is null when the key is absent.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.SidebarMenuItem;

import java.util.ArrayList;

public class SidebarMenuResponse {

    @SerializedName("message") private String mMessage;
    @SerializedName("menu_items") private ArrayList<SidebarMenuItem> mSidebarMenuItems;

    public String getMessage() {
        return mMessage;
    }

    public ArrayList<SidebarMenuItem> getMenuItems() {
        return mSidebarMenuItems;
    }

}
