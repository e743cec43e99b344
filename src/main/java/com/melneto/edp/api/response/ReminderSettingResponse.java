/*
 * The Gson target for the reminder-setting update reply: the "message" and the "reminder_setting"
 * object. Each stays null if its key is missing.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.ReminderSetting;

public class ReminderSettingResponse {

    @SerializedName("message") private String mMessage;
    @SerializedName("reminder_setting") private ReminderSetting mReminderSetting;

    public String getMessage() {
        return mMessage;
    }

    public ReminderSetting getReminderSetting() {
        return mReminderSetting;
    }

}
