package com.melneto.edp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.melneto.edp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParallaxTest {

    /**
     * The CMS page layout's list, inflated as CmsPageFragment does, takes an XML child as a
     * header with the styleable's parallax ratio, and a header made in code at the list's width;
     * scrolling moves the header at that ratio and getCurrentScrollRatio gives the scrolled-out
     * fraction (1 once above the top, 0 below it).
     */
    @Test
    public void cmsPageListScrollsItsHeaderWithParallax() {
        Context context = RuntimeEnvironment.getApplication();
        ParallaxHeaderListView list = (ParallaxHeaderListView) LayoutInflater.from(context)
                .inflate(R.layout.fragment_cms_page, null).findViewById(android.R.id.list);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "100px")
                .addAttribute(R.attr.layout_parallaxRatio, "0.5")
                .build();
        View header = new View(context);
        // what the inflater does with a child declared inside the list
        list.addView(header, list.generateLayoutParams(attrs));
        assertEquals(0.5f, ((ParallaxHeaderListView.LayoutParams) header.getLayoutParams()).getParallaxRatio(), 0);
        // a header made in code, without params, fills the list's width
        View coded = new View(context);
        list.addHeaderView(coded, 0.2f);

        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                Collections.nCopies(30, "Block")));
        list.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(400, EXACTLY));
        list.layout(0, 0, 320, 400);
        assertEquals(320, coded.getWidth());
        assertEquals(0f, list.getCurrentScrollRatio(0), 0);

        list.scrollListBy(50);
        assertEquals(0.5f, list.getCurrentScrollRatio(0), 0.001);
        assertEquals(-25f, header.getY(), 0.001);
        assertEquals(0f, list.getCurrentScrollRatio(5), 0);

        list.scrollListBy(200);
        assertEquals(1f, list.getCurrentScrollRatio(0), 0);
    }
}
