/*
 * Checks the locale manager used by the language screen. It tests how the manager matches a locale
 * to its translated list, how it writes a locale as a string, and how a saved language takes its
 * country from the default locale. Tests change the JVM default locale, which the @After method
 * puts back.
 */
package com.melneto.edp;

import android.widget.ListView;

import com.melneto.edp.ui.activities.LanguageSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LocaleManagerTest extends AppTestBase {

    private final Locale mDefault = Locale.getDefault();

    @After
    public void resetLocale() {
        Locale.setDefault(mDefault);
    }

    /** A locale matches the list's own element of its language, or null; stored form. */
    @Test
    public void translatedMatchAndStoredForm() {
        LocaleManager manager = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get()
                .getLocaleManager();
        // Canadian French matches the French entry by language alone, and the list's own element
        // is returned, hence assertSame rather than equals; German has no entry and gives null.
        assertSame(manager.getTranslatableLocales().get(1), manager.getTranslatedLocaleMatch(Locale.CANADA_FRENCH));
        assertNull(manager.getTranslatedLocaleMatch(Locale.GERMANY));
        // The stored form joins language and country with an underscore, and a locale without a
        // country is written as the language alone.
        assertEquals("fr_CA", LocaleManager.localeToString(Locale.CANADA_FRENCH));
        assertEquals("fr", LocaleManager.localeToString(Locale.FRENCH));
    }

    /**
     * LanguageSelectionFragment: the picked language takes the default locale's country, or US
     * when the default has none.
     */
    @Test
    public void pickedLanguageTakesDefaultCountry() {
        // Each saveFrench call builds a fresh activity and saves French; en_CA gives fr_CA, while
        // German, which has no country, falls back to fr_US.
        Locale.setDefault(Locale.CANADA);
        assertEquals("fr_CA", saveFrench());
        Locale.setDefault(Locale.GERMAN);
        assertEquals("fr_US", saveFrench());
    }

    private static String saveFrench() {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.button_save).performClick();
        // Returns the raw preference string, so the assertions see exactly what was stored.
        return EDPApp.getPrefs().get("locale");
    }
}
