/*
 * The Gson target for a reply holding a single "contact" object and a "message". Both are exposed
 * through getters and stay null if missing.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.Contact;

public class ContactResponse {

    @SerializedName("contact") private Contact mContact;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public Contact getContact() {
        return mContact;
    }

}
