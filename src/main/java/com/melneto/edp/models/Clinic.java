/*
 * Holds one clinic record that Gson reads from JSON, filling each private field from the key in
 * its SerializedName annotation and leaving any absent key at the Java default (null, 0, 0f or
 * false). The class has only getters, so its values are fixed once parsed. Implementing
 * Serializable lets a whole instance be passed wherever Java serialization is used.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Clinic implements Serializable {

    @SerializedName("id")
    private String mId;
    
    @SerializedName("name")
    private String mName;
    
    @SerializedName("rating")
    private float mRating;
    
    @SerializedName("rating_img_url")
    private String mRatingImgUrl;
    
    @SerializedName("rating_img_url_small")
    private String mRatingImgUrlSmall;
    
    @SerializedName("review_count")
    private int mReviewCount;
    
    @SerializedName("city")
    private String mCity;
    
    @SerializedName("full_address")
    private String mFullAddress;
    
    /**
     * Coordinates are stored as floats, which keep about seven significant digits, so a latitude
     * of 37.7749295 is held as roughly 37.77493.
     */
    @SerializedName("latitude")
    private float mLatitude;
    
    @SerializedName("longitude")
    private float mLongitude;
    
    @SerializedName("phone")
    private String mPhone;
    
    /**
     * Reads false both when the JSON says false and when the is_closed key is missing.
     */
    @SerializedName("is_closed")
    private boolean mIsClosed;
    
    @SerializedName("mobile_url")
    private String mMobileUrl;
    
    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public float getRating() {
        return mRating;
    }

    public String getRatingImgUrl() {
        return mRatingImgUrl;
    }

    public String getRatingImgUrlSmall() {
        return mRatingImgUrlSmall;
    }

    public int getReviewCount() {
        return mReviewCount;
    }

    public String getCity() {
        return mCity;
    }

    public String getFullAddress() {
        return mFullAddress;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public String getPhone() {
        return mPhone;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public String getMobileUrl() {
        return mMobileUrl;
    }
}
