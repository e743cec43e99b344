package com.melneto.edp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class KenBurnsViewTest {

    private static KenBurnsView slideshow(Drawable[] images) {
        KenBurnsView view = new KenBurnsView(RuntimeEnvironment.getApplication());
        view.setId(1);
        for (Drawable image : images) {
            view.addDrawable(image);
        }
        return view;
    }

    /**
     * Splash: the next image shown is the requested one, after the last comes the first, and
     * a restored slideshow goes on with the image it was showing (one whose images come later
     * starts from the first); a requested image starts on the next frame.
     */
    @Test
    public void nextShowsRequestedIndexAndWraps() {
        Drawable[] images = {new ColorDrawable(1), new ColorDrawable(2), new ColorDrawable(3)};
        KenBurnsView view = slideshow(images);
        view.setCurrentIndex(0);
        assertSame(images[0], view.next());
        view.setCurrentIndex(2);
        assertSame(images[2], view.next());
        assertSame(images[0], view.next());

        view.next();
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);
        KenBurnsView restored = slideshow(images);
        restored.restoreHierarchyState(state);
        assertSame(images[1], restored.next());
        slideshow(new Drawable[0]).restoreHierarchyState(state);

        List<Integer> shown = new ArrayList<>();
        view.setImageChangedListener(shown::add);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.setCurrentIndex(2);
        view.draw(canvas);
        assertEquals(Arrays.asList(2, 2), shown);
    }
}
