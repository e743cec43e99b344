/*
 * Dialog that lists the reminder frequency choices and sends the picked one to the server for a
 * single field of a reminder setting. The caller passes the setting, the field name to update and
 * the settings screen as target fragment. When the server answers, the new setting goes back to
 * that screen through setReminderSetting, which stores it and redraws the labels.
 */
package com.melneto.edp.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.EDPApp;
import com.melneto.edp.Messaging;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.ReminderSettingResponse;
import com.melneto.edp.models.ReminderSetting;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.HashMap;
import java.util.Map;

public class ReminderSettingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_REMINDER_SETTING = "reminderSetting";
    private static final String KEY_UPDATE_FIELD = "updateField";

    private ReminderSetting mReminderSetting;
    private String mUpdateField;

    /**
     * setTargetFragment lets the response callback reach the settings screen after this dialog has
     * been dismissed.
     */
    public static ReminderSettingDialogFragment newInstance(ReminderSettingsFragment targetFragment, ReminderSetting reminderSetting, String updateField) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_REMINDER_SETTING, reminderSetting);
        args.putString(KEY_UPDATE_FIELD, updateField);
        ReminderSettingDialogFragment fragment = new ReminderSettingDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReminderSetting = (ReminderSetting) getArguments().getSerializable(KEY_REMINDER_SETTING);
        mUpdateField = getArguments().getString(KEY_UPDATE_FIELD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_reminder_detail);
        // Tapping a row closes the list and calls onClick with that row's position.
        builder.setItems(R.array.reminder_settings_array, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The row position itself is the value sent: picking the third entry sends the field as
        // "2". The settings screen uses that same index to look up the label in the same array.
        // The map is also logged to analytics before the request.
        Map<String, String> params = new HashMap<>();
        params.put(mUpdateField, String.valueOf(which));

        EDPAnalytics.log("reminder_settings_update", params);
        EDPApp.getApi().reminderSettingUpdate(mReminderSetting.getId(), params, new Listener<ReminderSettingResponse>() {
            @Override
            public void onResponse(ReminderSettingResponse response) {
                ((ReminderSettingsFragment) getTargetFragment()).setReminderSetting(response.getReminderSetting());
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse errorObject) {
                // On failure only a toast appears, and the settings screen keeps its old values.
                Messaging.showToast(errorObject.getMessage());
            }
        });
    }
}
