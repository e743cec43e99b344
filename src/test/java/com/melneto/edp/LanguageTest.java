/*
 * Drives the language switch end to end under Robolectric. A signed-up user opens the language
 * screen from the main drawer, cancels once, and then saves French. The test then checks the
 * stored preference, the app's strings, the locale saved on the account, and the main screen
 * reloading itself in French. Saving French changes the JVM default locale, so the default
 * captured at construction is restored after every test.
 */
package com.melneto.edp;

import android.content.Intent;
import android.widget.ListView;

import com.melneto.edp.models.User;
import com.melneto.edp.ui.MenuListItem;
import com.melneto.edp.ui.activities.LanguageSelectionActivity;
import com.melneto.edp.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LanguageTest extends AppTestBase {

    /**
     * Captured when the test instance is built, before the test body runs, so it holds the default
     * that was in force before the language switch.
     */
    private final Locale mDefault = Locale.getDefault();

    @After
    public void resetLocale() {
        Locale.setDefault(mDefault);
    }

    /**
     * The drawer's language entry lists English and French with the current one checked;
     * cancel changes nothing; French + save stores and sends the locale, switches the strings,
     * and the main screen below restarts itself when it resumes.
     */
    @Test
    public void pickFrenchSaveAndMainReloads() throws Exception {
        signUp("Lea");
        completeProfile("1980-05-04", "No");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
        waitFor(() -> drawer.getAdapter() != null);

        // Position 4 is taken to be the language entry; the next started intent must name
        // LanguageSelectionActivity, so a reordered menu fails at the class check below.
        drawer.performItemClick(null, 4, 4);
        Intent languageIntent = nextStarted();
        assertEquals(LanguageSelectionActivity.class.getName(), languageIntent.getComponent().getClassName());
        // Pausing and stopping the main screen lets the later restart and resume act like a return
        // from the language screen.
        main.pause().stop();

        // Each pass builds a fresh activity from the same intent, so the cancelled pass leaves no
        // selection behind for the save pass.
        LanguageSelectionActivity cancelled = pickFrench(languageIntent);
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(EDPApp.getPrefs().get("locale"));

        LanguageSelectionActivity saved = pickFrench(languageIntent);
        saved.findViewById(R.id.button_save).performClick();
        assertTrue(saved.isFinishing());
        // Robolectric's default locale is en_US: French takes its country
        assertEquals("fr_US", EDPApp.getPrefs().get("locale"));
        assertEquals("Langue", EDPApp.getContext().getString(R.string.title_language_selection));
        // The account is updated with a backend request, so the test polls until the account
        // reports fr_US instead of reading it once.
        waitFor(() -> new Locale("fr", "US").equals(accountLocale()));

        // Restarting and resuming the old main screen makes it finish itself and ask for a new
        // MainActivity, which is then built from that very intent.
        main.restart().start().resume();
        assertTrue(main.get().isFinishing());
        Intent reload = nextStarted();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        MainActivity reloaded = Robolectric.buildActivity(MainActivity.class, reload).setup().get();
        ListView frenchDrawer = (ListView) reloaded.findViewById(R.id.left_drawer);
        waitFor(() -> frenchDrawer.getAdapter() != null);
        assertFalse(reloaded.isFinishing());
        // The French names at positions 1 and 7 prove the reloaded drawer reads the new strings.
        assertEquals("Mes examens", ((MenuListItem) frenchDrawer.getItemAtPosition(1)).getName());
        assertEquals("Se déconnecter", ((MenuListItem) frenchDrawer.getItemAtPosition(7)).getName());
    }

    /** The signed-in account's saved locale, read through the app's API (null when none). */
    private static Locale accountLocale() throws Exception {
        User account = account();
        // Returns null instead of reading a locale that is not set, so the waitFor above just
        // keeps polling.
        return account.hasPreferredLocale() ? account.getPreferredLocale() : null;
    }

    /** Opens the language screen, checks the list and the current (English) row, taps French. */
    private static LanguageSelectionActivity pickFrench(Intent intent) {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(shownTexts(list).containsAll(Arrays.asList("English", "Français")));
        // Row 0 is English and is checked while the default is English; tapping row 1 moves the
        // check to French without saving anything.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, list.getCheckedItemPosition());
        return activity;
    }
}
