/*
 * The Gson target for the exam update reply: the "exam" object and a "message". Both stay null
 * when absent.
 */
package com.melneto.edp.api.response;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.models.Exam;

public class ExamResponse {

    @SerializedName("exam") private Exam mExam;
    @SerializedName("message") private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public Exam getExam() {
        return mExam;
    }

}
