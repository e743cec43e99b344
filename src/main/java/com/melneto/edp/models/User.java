/*
 * Holds the account that Gson fills from the backend's JSON by the serialized names. Getters read
 * the fields, and only the birthdate and the BRCA answer have setters. The locale string becomes a
 * Locale through LocaleManager.
 */
package com.melneto.edp.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.melneto.edp.LocaleManager;

import java.io.Serializable;
import java.util.Locale;

/**
 * The account as the backend sends it. Serializable so it can travel in fragment arguments and
 * saved state.
 */
public class User implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("email")
    private String mEmail;

    /**
     * yyyy-MM-dd (Date.DATE_FORMAT), or null when the account has none yet.
     */
    @SerializedName("birthdate")
    private String mBirthdate;

    /**
     * An absent key leaves these false, Java's default for the field.
     */
    @SerializedName("has_history_me")
    private boolean mHasHistoryMe;

    @SerializedName("has_history_mother")
    private boolean mHasHistoryMother;

    @SerializedName("has_history_sister")
    private boolean mHasHistorySister;

    @SerializedName("has_history_daughter")
    private boolean mHasHistoryDaughter;

    /**
     * "Yes", "No", "Not Sure" (BrcaSelectorFragment), "Skipped" (BrcaFragment), or null.
     */
    @SerializedName("brca_positive")
    private String mBRCAPositive;

    /**
     * The account's saved locale in LocaleManager.localeToString form, or null.
     */
    @SerializedName("locale")
    private String mLocale;

    /**
     * Only the token this reply carried; EDPApp.getToken reads the "token" preference, a separate
     * store.
     */
    @SerializedName("token")
    private String mToken;

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public void setBirthdate(String birthdate) {
        // Expects the same yyyy-MM-dd form as the field; no check is made here.
        mBirthdate = birthdate;
    }

    public boolean hasHistoryMe() {
        return mHasHistoryMe;
    }

    public boolean hasHistoryMother() {
        return mHasHistoryMother;
    }

    public boolean hasHistorySister() {
        return mHasHistorySister;
    }

    public boolean hasHistoryDaughter() {
        return mHasHistoryDaughter;
    }

    public String getBRCAPositive() {
        return mBRCAPositive;
    }

    public void setBRCAPositive(String brcaPositive) {
        mBRCAPositive = brcaPositive;
    }

    public boolean hasPreferredLocale() {
        // TextUtils.isEmpty counts both null and "" as no saved locale.
        return !TextUtils.isEmpty(mLocale);
    }

    public Locale getPreferredLocale() {
        // Call only when hasPreferredLocale is true, since stringToLocale splits the string and
        // cannot take null. Example: "fr_CA" gives language fr with country CA, and "en" gives a
        // locale with no country.
        return LocaleManager.stringToLocale(mLocale);
    }

    public String getToken() {
        return mToken;
    }
}
