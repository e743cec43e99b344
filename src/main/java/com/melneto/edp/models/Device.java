/*
 * Represents a user's registered device as Gson decodes it, pairing a device type and token with
 * the owning user id and an enabled flag. The fields cannot be changed after parsing, and absent
 * keys stay null, 0 or false.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("id")
    private int mId;
    
    @SerializedName("user_id")
    private int mUserId;
    
    @SerializedName("device_type")
    private String mDeviceType;
    
    @SerializedName("device_token")
    private String mDeviceToken;
    
    @SerializedName("enabled")
    private boolean mEnabled;
    
    public int getId() {
        return mId;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
