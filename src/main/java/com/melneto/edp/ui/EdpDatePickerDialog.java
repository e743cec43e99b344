package com.melneto.edp.ui;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * The app's date picker.
 */
public class EdpDatePickerDialog {

    /**
     * Opens a date picker at the given time, or at today when it is 0. maxDate, when not null, is
     * the latest date that can be picked.
     */
    public static void show(Context context, DatePickerDialog.OnDateSetListener listener,
            long milliseconds, Calendar maxDate) {
        Calendar date = Calendar.getInstance();
        if (milliseconds != 0) {
            date.setTimeInMillis(milliseconds);
        }

        DatePickerDialog dialog = new DatePickerDialog(context, listener, date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
        dialog.show();
    }
}
