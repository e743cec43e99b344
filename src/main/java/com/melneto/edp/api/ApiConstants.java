/*
 * Holds the fixed pieces ApiManager joins into request URLs, headers and form fields. The two base
 * URLs are worked out once, when the class is first loaded, and the endpoint names are added after
 * them as path segments. Most writes and session calls use the V1 base. The account, clinics,
 * dashboard and menu reads use the V2 base, which is the V1 base followed by "/v2".
 */
package com.melneto.edp.api;

/**
 * Shared URLs, header names, parameter keys and endpoint paths used by ApiManager. It only holds
 * constants and cannot be instantiated. The system property "edp.api.url" replaces the base URL.
 */
public class ApiConstants {

    /**
     * Read only once, when the class is first loaded. Because the field is static final, setting
     * the property after first use changes nothing.
     */
    public static final String V1_BASE_URL =
            System.getProperty("edp.api.url", "https://www.app-backend.example/api");
    /**
     * Derived from the V1 base, so overriding the property moves both bases together. For example,
     * a base B gives B + "/v2".
     */
    public static final String V2_BASE_URL = V1_BASE_URL + "/v2";

    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";
    public static final String DEVICE_TYPE_HEADER = "X-Device-Type";
    public static final String DEVICE_TOKEN_PARAM = "device_token";
    public static final String DEVICE_TYPE_PARAM = "device_type";
    public static final String EMAIL_PARAM = "email";
    public static final String LATITUDE_PARAM = "latitude";
    public static final String LOCALE_PARAM = "locale";
    public static final String LONGITUDE_PARAM = "longitude";
    public static final String PASSWORD_PARAM = "password";

    /**
     * Each value is a single path segment passed to appendPath. The exception is
     * DASHBOARD_ENDPOINT, which contains a slash, so ApiManager passes it to appendEncodedPath;
     * appendPath would encode that slash as %2F.
     */
    public static final String ACCOUNT_ENDPOINT = "me";
    public static final String CLINICS_ENDPOINT = "clinics";
    public static final String DASHBOARD_ENDPOINT = "exams/dashboard";
    public static final String EXAMS_ENDPOINT = "exams";
    public static final String FACEBOOK_SESSION_ENDPOINT = "facebook-session";
    public static final String LOGOUT_ENDPOINT = "logout";
    public static final String MENU_ENDPOINT = "menu";
    public static final String REGISTER_ENDPOINT = "devices";
    public static final String REMINDER_SETTING_ENDPOINT = "reminder-setting";
    public static final String RESET_PASSWORD_ENDPOINT = "reset-password";
    public static final String SIGN_IN_ENDPOINT = "sign-in";
    public static final String SIGN_UP_ENDPOINT = "sign-up";

    private ApiConstants() {
    }

}
