package com.melneto.edp.ui.fragments;

import android.support.v4.app.FragmentActivity;

import com.melneto.edp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrcaSelectorFragmentTest {

    private static BrcaSelectorFragment show(String brca) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BrcaSelectorFragment fragment = BrcaSelectorFragment.newInstance(brca);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The saved answer is preset; a tap changes the value sent as brca_positive. */
    @Test
    public void presetAnswerThenTap() {
        BrcaSelectorFragment fragment = show("No");
        assertTrue(fragment.hasSelection());
        assertEquals("No", fragment.getSelection());
        assertFalse(fragment.selectionChanged());

        fragment.getView().findViewById(R.id.brca_yes).performClick();
        assertEquals("Yes", fragment.getSelection());
        assertTrue(fragment.selectionChanged());
    }

    /**
     * Without an answer nothing is sent (hasSelection false, though getSelection falls back to
     * "Not Sure"), and a stored "Skipped", which checks no button, is no change; setBrca, as the
     * host does for a declared fragment, presets it.
     */
    @Test
    public void noAnswerUntilSet() {
        assertFalse(show("Skipped").selectionChanged());

        BrcaSelectorFragment fragment = show(null);
        assertFalse(fragment.hasSelection());
        assertEquals("Not Sure", fragment.getSelection());
        assertFalse(fragment.selectionChanged());

        fragment.setBrca("Not Sure");
        assertTrue(fragment.hasSelection());
        assertEquals("Not Sure", fragment.getSelection());
        assertFalse(fragment.selectionChanged());
    }
}
