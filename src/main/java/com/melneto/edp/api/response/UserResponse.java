package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.User;

/**
 * Gson model for the replies that carry the account (sign-in, sign-up, facebook-session, me).
 */
public class UserResponse {

    @SerializedName("message") private String mMessage;
    @SerializedName("user") private User mUser;

    public String getMessage() {
        return mMessage;
    }

    public User getUser() {
        return mUser;
    }

}
