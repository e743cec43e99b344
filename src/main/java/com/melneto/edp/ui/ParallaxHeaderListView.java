/*
 * A ListView whose header rows scroll off the top more slowly than the list. It registers itself
 * as its own scroll listener and forwards to any listener set from outside, so both run on every
 * scroll. Each header's parallax ratio is kept in this class's LayoutParams, set from the
 * layout_parallaxRatio XML attribute or from addHeaderView(v, ratio). The layout-param overrides
 * give children that type. While a header is the top row, onScroll shifts it and tells
 * HeaderParallaxListener how far it has scrolled past.
 */
package com.melneto.edp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melneto.edp.R;

public class ParallaxHeaderListView extends XmlHeaderListView
        implements AbsListView.OnScrollListener {

    private OnScrollListener mOtherScrollListener;
    private HeaderParallaxListener mParallaxListener;

    public ParallaxHeaderListView(Context context) {
        super(context);
        init();
    }

    public ParallaxHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Calls super because this class's own override would only store the listener for
        // forwarding, not register it.
        super.setOnScrollListener(this);
    }

    public void setParallaxListener(HeaderParallaxListener parallaxListener) {
        mParallaxListener = parallaxListener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Keeps the caller's listener for forwarding rather than replacing this view, which has to
        // stay registered for the parallax.
        mOtherScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOtherScrollListener != null) {
            mOtherScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOtherScrollListener != null) {
            mOtherScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // setY needs API 11; the effect runs only above that level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

            if (getFirstVisiblePosition() < getHeaderViewsCount()) {

                View child = getChildAt(0);

                if (child != null) {
                    float ratio = ((LayoutParams) child.getLayoutParams()).getParallaxRatio();
                    // Example: top -200 with ratio 0.5 gives min(0, -100) = -100, so Y = -100 and
                    // the header moves at half the scroll speed. A ratio of 0, or a top of 0 or
                    // more, leaves Y at top.
                    child.setY(child.getTop() - Math.min(0, child.getTop() * ratio));
                    if (mParallaxListener != null) {
                        mParallaxListener.onHeaderParallax(child, getFirstVisiblePosition(),
                                Math.abs((float) child.getTop() / child.getHeight()));
                    }
                }
            }
        }
    }

    /**
     * Returns 0 while the header is below the top row, 1 once it has scrolled above, and the
     * fraction scrolled past while it is the top row. The middle case needs child 0 to be present.
     */
    public float getCurrentScrollRatio(int headerPosition) {
        float ratio;
        final int topItemPosition = getFirstVisiblePosition();
        if (topItemPosition == headerPosition) {
            View child = getChildAt(0);
            ratio = Math.abs((float) child.getTop() / child.getHeight());
        } else if (headerPosition < topItemPosition) {
            ratio = 1f;
        } else {
            ratio = 0f;
        }
        return ratio;
    }

    /**
     * onScroll reads the ratio from the header's LayoutParams, so the ratio is stored there before
     * adding. The header is then recorded by XmlHeaderListView.addHeaderView.
     */
    public void addHeaderView(View v, float parallaxRatio) {
        LayoutParams lp;
        if (v.getLayoutParams() != null) {
            // Keeps the header's existing width and height. With no params it fills the list's
            // width at its own height, as the default params do.
            lp = new LayoutParams(v.getLayoutParams());
            lp.setParallaxRatio(parallaxRatio);
        } else {
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setParallaxRatio(parallaxRatio);
        }
        v.setLayoutParams(lp);
        super.addHeaderView(v);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass this check; ViewGroup replaces other params through
        // generateLayoutParams(p), so the cast in onScroll finds this type.
        return p instanceof LayoutParams;
    }

    @NonNull
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public AbsListView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get their layout_parallaxRatio from here.
        return new LayoutParams(getContext(), attrs);
    }

    public interface HeaderParallaxListener {
        void onHeaderParallax(View header, int position, float relative);
    }

    public static class LayoutParams extends AbsListView.LayoutParams {
        /**
         * 0 means the header scrolls at the normal speed.
         */
        private float mParallaxRatio = 0.0f;

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, int viewType) {
            super(w, h, viewType);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ParallaxHeaderListView_LayoutParams);

            setParallaxRatio(a.getFloat(
                    R.styleable.ParallaxHeaderListView_LayoutParams_layout_parallaxRatio, 0.0f));

            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);

            // Params of any other type keep the default ratio of 0.
            if (source instanceof LayoutParams) {
                mParallaxRatio = ((LayoutParams) source).getParallaxRatio();
            }
        }

        public float getParallaxRatio() {
            return mParallaxRatio;
        }

        public void setParallaxRatio(float parallaxRatio) {
            mParallaxRatio = parallaxRatio;
        }
    }
}
