/*
 * The Gson target for the clinics reply. The "clinics" array and "message" are read into private
 * fields exposed through getters, and each field stays null when its key is absent.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.Clinic;

import java.util.ArrayList;

public class ClinicResponse {

    @SerializedName("clinics") private ArrayList<Clinic> mClinics;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public ArrayList<Clinic> getClinics() {
        return mClinics;
    }

}
