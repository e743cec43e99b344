/*
 * The Gson target for the registerDevice reply: the "device" object and a "message". Both stay
 * null when absent.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.Device;

public class DeviceResponse {

    @SerializedName("device") private Device mDevice;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public Device getDevice() {
        return mDevice;
    }

}
