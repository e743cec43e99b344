package com.melneto.edp.ui;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class RippleDrawableTouchListener implements View.OnTouchListener {
    private int mChildId = 0;

    public RippleDrawableTouchListener() {
    }

    public RippleDrawableTouchListener(int childId) {
        mChildId = childId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mChildId != 0) {
            // The hotspot is set on this child, but the coordinates stay relative to the touched
            // view.
            v = v.findViewById(mChildId);
        }
        if (v != null && Build.VERSION.SDK_INT >= 21) {
            Drawable d = v.getBackground();
            if (d != null) {
                d.setHotspot(event.getX(), event.getY());
            }
        }
        return false;
    }
}
