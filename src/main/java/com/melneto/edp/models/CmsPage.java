/*
 * Models one content page that Gson decodes from JSON, binding each field to the key in its
 * SerializedName annotation and leaving missing keys at null, 0 or false. The page body is a list
 * of CmsPageContent blocks, and this class exposes it only through getters.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CmsPage {
    
    @SerializedName("id")
    private int mId;
    
    @SerializedName("type")
    private String mType;
    
    @SerializedName("url")
    private String mUrl;
    
    @SerializedName("path")
    private String mPath;
    
    @SerializedName("slug")
    private String mSlug;
    
    @SerializedName("name")
    private String mName;
    
    @SerializedName("is_published")
    private boolean mIsPublished;
    
    @SerializedName("title")
    private String mTitle;
    
    @SerializedName("share_copy")
    private String mShareCopy;
    
    @SerializedName("description")
    private String mDescription;
    
    @SerializedName("contents")
    private ArrayList<CmsPageContent> mContents;
    
    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getName() {
        return mName;
    }

    public boolean isPublished() {
        return mIsPublished;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getShareCopy() {
        return mShareCopy;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this page; it is
     * null when the JSON has no contents key.
     */
    public ArrayList<CmsPageContent> getContents() {
        return mContents;
    }
}
