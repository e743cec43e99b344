package com.melneto.edp.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The spinner shown while a request runs; the caller dismisses it.
 */
public class LoadingProgressDialog {

    /**
     * Shows an indeterminate dialog that the user can't cancel.
     */
    public static ProgressDialog show(Activity activity) {
        return ProgressDialog.show(activity, null, null, true, false);
    }
}
