package com.melneto.edp;

import android.app.Activity;
import android.widget.Toast;

/**
 * Toasts and in-screen modal alerts.
 */
public class Messaging {

    /**
     * The message's text size in sp when the caller gives none.
     */
    private static final int DEFAULT_TEXT_SIZE = 16;

    public static void showToast(String message) {
        Toast.makeText(EDPApp.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void showModal(Activity activity, CustomAlert.AlertDialogueProvider provider,
            String title, String message) {
        showModal(activity, provider, title, message, DEFAULT_TEXT_SIZE);
    }

    /**
     * Shows the alert in the provider's container until dismissed; a null title is left out.
     */
    public static void showModal(Activity activity, CustomAlert.AlertDialogueProvider provider,
            String title, String message, int textSize) {
        new CustomAlert(activity, provider.getDialogueLayout(), title, message, textSize).show();
    }
}
