package com.melneto.edp.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melneto.edp.AppTestBase;
import com.melneto.edp.R;
import com.melneto.edp.ui.activities.DetailActivity;
import com.melneto.edp.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CMS page (CmsPageFragment) fetched by URL. */
public class CmsPageTest extends AppTestBase {

    private static ListView pageList(FragmentActivity activity) {
        idle();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .getListView();
    }

    /** Waits until the page of that name is shown (the title is set when it has loaded). */
    private static void waitForPage(ActionBarActivity activity, String name) throws Exception {
        waitFor(() -> name.equals(activity.getSupportActionBar().getTitle()));
    }

    /** The first shown view of the list with that id. */
    private static View row(ListView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The About page from the drawer shows its header, text, link and media blocks (the
     * image loaded through Volley's ImageLoader); the link opens DetailActivity with
     * learn_more_url, which shows that page; share starts a chooser with the page's share copy.
     */
    @Test
    public void aboutPageShowsBlocksLinksAndShares() throws Exception {
        signUp("Fay");
        completeProfile("1980-01-01", "No");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = loadedDrawer(main);
        drawer.performItemClick(null, 0, 0);
        waitForPage(main, "About");

        ListView list = pageList(main);
        List<String> texts = shownTexts(list);
        assertTrue(texts.toString(), texts.contains("Early detection saves lives"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("This app reminds")));
        assertTrue(texts.toString(), texts.contains("Breast self-exam"));

        ImageView image = (ImageView) row(list, R.id.cms_image);
        waitFor(() -> {
            // ImageLoader hands replies over after a short batching delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        });

        TextView button = (TextView) row(list, R.id.cms_button);
        assertEquals("Breast self-exam", button.getText().toString());
        button.performClick();
        Intent link = nextStarted();
        assertEquals(DetailActivity.class.getName(), link.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, link).setup().get();
        waitForPage(detail, "Breast Self-Exam");
        assertTrue(shownTexts(pageList(detail)).contains("Once a month, at home"));
        // a page left before it loads closes its spinner, and its late reply is dropped
        beforeReplies(() -> {
            ActivityController<DetailActivity> left = Robolectric.buildActivity(DetailActivity.class, link).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            left.pause().stop().destroy();
            assertFalse(loading.isShowing());
        });

        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I use this app to keep track of my breast health exams. Early detection saves "
                + "lives.", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
