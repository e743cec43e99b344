/*
 * Sets a view's background hotspot to the touch point, so its ripple starts under the finger. With
 * a child id, the hotspot goes to that descendant, and the coordinates are shifted into its space.
 * onTouch always returns false, so the touch carries on to normal handling.
 */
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
        float x = event.getX();
        float y = event.getY();
        if (mChildId != 0) {
            // The hotspot is set on this child, so the touch is moved into its coordinates.
            View child = v.findViewById(mChildId);
            // Subtracts each offset up to the touched view: a child at left 10 inside a container
            // at left 20 turns x 100 into 70. If the id is not found, child is null and no hotspot
            // is set.
            for (View view = child; view != null && view != v; view = (View) view.getParent()) {
                x -= view.getLeft();
                y -= view.getTop();
            }
            v = child;
        }
        // setHotspot exists from API 21 (Lollipop).
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = v.getBackground();
            if (d != null) {
                d.setHotspot(x, y);
            }
        }
        return false;
    }
}
