/*
 * Holds one reminder configuration that Gson decodes, linking an exam type id to occurrence ids
 * for email and push reminders. The fields cannot be changed after parsing, and missing keys read
 * as null or 0.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReminderSetting implements Serializable {

    @SerializedName("id")
    private int mId;
    
    @SerializedName("url")
    private String mUrl;
    
    @SerializedName("exam_type_id")
    private int mExamTypeId;
    
    /**
     * Both occurrence values are plain int ids, so an omitted key looks the same as an id of 0.
     */
    @SerializedName("email_reminders_occurrence_id")
    private int mEmailRemindersOccurrenceId;
    
    @SerializedName("push_reminders_occurrence_id")
    private int mPushRemindersOccurrenceId;
    
    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getExamTypeId() {
        return mExamTypeId;
    }

    public int getEmailRemindersOccurrenceId() {
        return mEmailRemindersOccurrenceId;
    }

    public int getPushRemindersOccurrenceId() {
        return mPushRemindersOccurrenceId;
    }
}
