/*
 * A ListView that turns children declared in its layout XML into header rows. addView calls are
 * sent to addHeaderView, and every header is kept in a set. View lookups by id search inside those
 * headers, and a request for the list's own id returns the list itself.
 */
package com.melneto.edp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashSet;

public class XmlHeaderListView extends ListView {

    private HashSet<View> mHeaderViews = new HashSet<View>();

    public XmlHeaderListView(Context context) {
        super(context);
    }

    public XmlHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XmlHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public View findHeaderViewById(int id) {
        View view = null;
        // A HashSet has no order, so if an id occurs in more than one header, which match is
        // returned is not fixed.
        for (View header : mHeaderViews) {
            view = header.findViewById(id);
            if (view != null) {
                break;
            }
        }
        return view;
    }

    @Override
    public void addView(View child) {
        // Sends the child to addHeaderView, so a subclass's override, such as
        // ParallaxHeaderListView's, receives it too.
        addHeaderView(child);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        mHeaderViews.add(v);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        mHeaderViews.add(v);
    }

    @Override
    public boolean removeHeaderView(View v) {
        mHeaderViews.remove(v);
        return super.removeHeaderView(v);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Converts the params first, because the one-argument addView called next takes no params.
        child.setLayoutParams(generateLayoutParams(params));
        addView(child);
    }

    @Override
    protected View findViewTraversal(int id) {
        return id != getId() ? findHeaderViewById(id) : this;
    }
}
