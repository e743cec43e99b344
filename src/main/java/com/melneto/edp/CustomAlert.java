package com.melneto.edp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A modal alert drawn inside the activity's own alert container: a dimmed overlay holding a box
 * with the title (left out when null), the message and an OK button that removes the overlay. The
 * views are built in code.
 */
public class CustomAlert {

    /**
     * Implemented by activities that can show alerts.
     */
    public interface AlertDialogueProvider {
        /**
         * The id of the activity's container view the alert is added to (R.id.alert_container).
         */
        int getDialogueLayout();
    }

    private static final int OVERLAY_COLOR = 0x99000000;
    private static final int TITLE_TEXT_SIZE = 18;
    private static final int PADDING_DP = 16;

    private final Activity mActivity;
    private final int mContainerId;
    private final String mTitle;
    private final String mMessage;
    private final int mTextSize;

    /**
     * textSize is the message's text size in sp.
     */
    public CustomAlert(Activity activity, int containerId, String title, String message, int textSize) {
        mActivity = activity;
        mContainerId = containerId;
        mTitle = title;
        mMessage = message;
        mTextSize = textSize;
    }

    public void show() {
        final ViewGroup container = (ViewGroup) mActivity.findViewById(mContainerId);
        int padding = (int) (PADDING_DP * mActivity.getResources().getDisplayMetrics().density);

        final FrameLayout overlay = new FrameLayout(mActivity);
        overlay.setBackgroundColor(OVERLAY_COLOR);
        // Takes the touches, so the screen below can't be used while the alert is up.
        overlay.setClickable(true);

        LinearLayout box = new LinearLayout(mActivity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(mActivity);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        if (mTitle == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }
        box.addView(title);

        TextView message = new TextView(mActivity);
        message.setTextColor(Color.DKGRAY);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        message.setPadding(0, padding / 2, 0, padding / 2);
        message.setText(mMessage);
        box.addView(message);

        Button dismiss = new Button(mActivity);
        dismiss.setText(android.R.string.ok);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(overlay);
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        box.addView(dismiss, buttonParams);

        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boxParams.setMargins(padding, padding, padding, padding);
        overlay.addView(box, boxParams);

        container.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
