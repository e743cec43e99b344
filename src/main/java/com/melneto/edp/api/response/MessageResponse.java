/*
 * The Gson target for replies that only carry a "message", such as logout and reset-password.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;

public class MessageResponse {

    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

}
