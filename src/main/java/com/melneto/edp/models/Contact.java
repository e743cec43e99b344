package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the contact in ContactResponse. Nothing reads its fields yet.
 */
public class Contact {

    @SerializedName("name")
    private String mName;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("phone")
    private String mPhone;
}
