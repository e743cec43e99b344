package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

/**
 * One drawer entry from the menu reply. MainActivity also builds the log in / log out entries
 * itself through the setters.
 */
public class SidebarMenuItem {

    @SerializedName("name")
    private String mName;

    @SerializedName("url")
    private String mUrl;

    /**
     * "view", "webview" or "external" (see MainActivity.selectItem).
     */
    @SerializedName("type")
    private String mType;

    /**
     * The icon is the drawable "ic_" + this name.
     */
    @SerializedName("image_name")
    private String mImageName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getType() {
        return mType;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }
}
