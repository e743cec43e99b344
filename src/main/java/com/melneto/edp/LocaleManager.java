package com.melneto.edp;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps an activity in the app's chosen locale: the "locale" preference, in localeToString form.
 * Created in attachBaseContext, so the constructor only keeps the activity.
 */
public class LocaleManager {

    private static final String PREF_LOCALE = "locale";

    public interface onLanguageSetListener {
        void onLanguageChanged(Locale locale);
    }

    private final Activity mActivity;
    private onLanguageSetListener mListener;
    /**
     * The locale the activity's screen was built in, taken at its first onResume. The resources'
     * configuration can't serve: a locale applied by another activity changes it for every
     * activity, though their views still show the old language.
     */
    private Locale mShownLocale;

    public LocaleManager(Activity activity) {
        mActivity = activity;
    }

    public void setOnLanguageSetListener(onLanguageSetListener listener) {
        mListener = listener;
    }

    /**
     * Like Locale.toString: "fr_CA", or "fr" when there is no country.
     */
    public static String localeToString(Locale locale) {
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * The inverse of localeToString.
     */
    public static Locale stringToLocale(String value) {
        String[] parts = value.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * The locale of the activity's resources.
     */
    public Locale getCurrentLocale() {
        return mActivity.getResources().getConfiguration().locale;
    }

    /**
     * The languages the app has strings for.
     */
    public ArrayList<Locale> getTranslatableLocales() {
        ArrayList<Locale> locales = new ArrayList<>();
        locales.add(Locale.ENGLISH);
        locales.add(Locale.FRENCH);
        return locales;
    }

    /**
     * The translatable locale with the same language as the given one, or null.
     */
    public Locale getTranslatedLocaleMatch(Locale locale) {
        for (Locale translated : getTranslatableLocales()) {
            if (translated.getLanguage().equals(locale.getLanguage())) {
                return translated;
            }
        }
        return null;
    }

    /**
     * Stores and applies the locale without telling the listener: its callers finish their
     * activity, and the screens that stay take the new locale in onResume. Null (nothing picked)
     * does nothing.
     */
    public void setLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        EDPApp.getPrefs().set(PREF_LOCALE, localeToString(locale));
        applyLocale(locale);
    }

    /**
     * Applies a stored locale the screen wasn't built in and tells the listener (once). A screen
     * restarted for it is built in that locale already, so it reports nothing.
     */
    public void onResume() {
        if (mShownLocale == null) {
            mShownLocale = getCurrentLocale();
        }
        String stored = EDPApp.getPrefs().get(PREF_LOCALE);
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        Locale locale = stringToLocale(stored);
        if (!locale.equals(mShownLocale)) {
            mShownLocale = locale;
            applyLocale(locale);
            mListener.onLanguageChanged(locale);
        }
    }

    private void applyLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = mActivity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
