/*
 * The Gson target for the dashboard reply, which carries two exam lists. One comes from
 * "exams_overview" and the other from "exams_timeline", alongside an optional "message". Each list
 * is returned as parsed, so a missing key gives null rather than an empty list.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.Exam;

import java.util.ArrayList;

public class DashboardResponse {

    @SerializedName("exams_overview") private ArrayList<Exam> mExamsOverview;
    @SerializedName("exams_timeline") private ArrayList<Exam> mExamsTimeline;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public ArrayList<Exam> getExamsOverview() {
        return mExamsOverview;
    }

    public ArrayList<Exam> getExamsTimeline() {
        return mExamsTimeline;
    }

}
