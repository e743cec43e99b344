/*
 * Holds one exam record that Gson decodes from JSON: its type id and label, date strings for
 * recommended, scheduled and actual completion, display labels, completion state and a nested
 * ReminderSetting. Dates stay as the raw strings from the JSON and are never parsed here. The
 * reminder setting is the only field with a setter, so it can be swapped after parsing while
 * everything else stays as received. Because ReminderSetting is also Serializable, an Exam can be
 * Java-serialized together with it.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Exam implements Serializable {

    /**
     * Fixed int codes for the three exam kinds; no code in this class compares any field against
     * them.
     */
    public static final int SELF_EXAM_TYPE = 0;
    public static final int CLINICAL_EXAM_TYPE = 1;
    public static final int MAMMOGRAM_EXAM_TYPE = 2;

    @SerializedName("id")
    private int mId;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("exam_type_label")
    private String mExamTypeLabel;

    @SerializedName("exam_type_id")
    private int mExamTypeId;

    @SerializedName("learn_more_url")
    private String mLearnMoreUrl;

    @SerializedName("next_date_label")
    private String mNextDateLabel;

    @SerializedName("date_label")
    private String mDateLabel;

    @SerializedName("recommended_completion_date")
    private String mRecommendedCompletionDate;

    @SerializedName("scheduled_date_label")
    private String mScheduledDateLabel;

    @SerializedName("scheduled_date")
    private String mScheduledDate;

    @SerializedName("time_overdue_label")
    private String mTimeOverdueLabel;

    @SerializedName("actual_completion_date")
    private String mActualCompletionDate;

    @SerializedName("completed")
    private boolean mCompleted;

    @SerializedName("reminder_setting")
    private ReminderSetting mReminderSetting;

    @SerializedName("note")
    private String mNote;

    @SerializedName("type_id")
    private int mTypeId;

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getExamTypeLabel() {
        return mExamTypeLabel;
    }

    public int getExamTypeId() {
        return mExamTypeId;
    }

    public String getLearnMoreUrl() {
        return mLearnMoreUrl;
    }

    public String getNextDateLabel() {
        return mNextDateLabel;
    }

    public String getDateLabel() {
        return mDateLabel;
    }

    public String getRecommendedCompletionDate() {
        return mRecommendedCompletionDate;
    }

    public String getScheduledDateLabel() {
        return mScheduledDateLabel;
    }

    public String getScheduledDate() {
        return mScheduledDate;
    }

    public String getTimeOverdueLabel() {
        return mTimeOverdueLabel;
    }

    public String getActualCompletionDate() {
        return mActualCompletionDate;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public ReminderSetting getReminderSetting() {
        return mReminderSetting;
    }

    /**
     * Replaces the whole reminder setting reference. Passing null clears it, and later
     * getReminderSetting calls return whatever was set last.
     */
    public void setReminderSetting(ReminderSetting reminderSetting) {
        mReminderSetting = reminderSetting;
    }

    public String getNote() {
        return mNote;
    }
}
