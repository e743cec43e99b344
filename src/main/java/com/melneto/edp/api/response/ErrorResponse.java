/*
 * The Gson target for the error body passed to every ErrorListener in ApiManager. It holds a
 * general "message", an "error_status" code and a list of per-field errors. Callers can check the
 * status codes directly through isMissingBrca and isMissingBirthdate. Each ApiError builds
 * readable lines by putting its field name in front of each message.
 */
package com.melneto.edp.api.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ErrorResponse {

    /**
     * Compared against error_status by the two checks below.
     */
    public static final String MISSING_BRCA = "missing_brca";
    public static final String MISSING_BIRTHDATE = "missing_birthdate";

    @SerializedName("errors") private ArrayList<ApiError> mApiErrors;
    @SerializedName("error_status") private String mStatus;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public String getStatus() {
        return mStatus;
    }

    public ArrayList<ApiError> getApiErrors() {
        return mApiErrors;
    }

    /**
     * TextUtils.equals also handles null, so a reply without error_status returns false instead of
     * throwing.
     */
    public boolean isMissingBrca() {
        return TextUtils.equals(mStatus, ErrorResponse.MISSING_BRCA);
    }

    public boolean isMissingBirthdate() {
        return TextUtils.equals(mStatus, ErrorResponse.MISSING_BIRTHDATE);
    }

    /**
     * Inner class with one entry per field error, holding the field "name" and its list of
     * "messages".
     */
    public class ApiError {

        @SerializedName("messages") private ArrayList<String> mMessages;
        @SerializedName("name") private String mName;

        /**
         * Returns a new list with the name put in front of each message: name "email" with ["is
         * taken"] gives ["email is taken"]. If the messages array is missing, mMessages is null
         * and the loop throws NullPointerException.
         */
        public ArrayList<String> getMessages() {
            ArrayList<String> messages = new ArrayList<>();
            for (String message : mMessages) {
                messages.add(mName + " " + message);
            }

            return messages;
        }

    }

}
