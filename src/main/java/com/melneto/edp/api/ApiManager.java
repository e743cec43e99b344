/*
 * Builds and queues the app's backend HTTP calls. Each public method parses a base URL and appends
 * endpoint segments. It then wraps the URL in a RequestBuilder with the response class and the
 * caller's listeners, and adds the built request to the shared Volley queue. The added request is
 * returned so the caller can keep or cancel it. Nothing is cached between calls: the stored
 * "token", "locale" and "registration_id" preferences are read fresh on every call, so a token
 * saved after sign-in shows up in the next authenticated request. The locale goes either into the
 * URL query or through putParam, depending on the method.
 */
package com.melneto.edp.api;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;
import com.melneto.edp.EDPApp;
import com.melneto.edp.LocaleManager;
import com.melneto.edp.api.response.ClinicResponse;
import com.melneto.edp.api.response.DashboardResponse;
import com.melneto.edp.api.response.DeviceResponse;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.ExamResponse;
import com.melneto.edp.api.response.MessageResponse;
import com.melneto.edp.api.response.ReminderSettingResponse;
import com.melneto.edp.api.response.SidebarMenuResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.CmsPage;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;
import com.pelverio.request.RequestBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.melneto.edp.api.ApiConstants.*;

/**
 * Stateless apart from the queue, so one instance can serve the whole app.
 */
public class ApiManager {

    /**
     * 2500 ms initial timeout, up to 10 retries, backoff multiplier 1, so Volley doubles the
     * timeout on each retry (2500, 5000, 10000 ms...). Only registerDevice applies it; other
     * requests keep their default policy. A policy counts its request's retries, so each request
     * gets a new one.
     */
    private DefaultRetryPolicy retryPolicy() {
        return new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Supplied by the caller. Every public method adds exactly one request to it.
     */
    private final RequestQueue mRequestQueue;

    public ApiManager(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    /**
     * GET on V2 "me" with the auth header when a token is stored. Unlike clinics, dashboard and
     * menu, the locale goes through putParam rather than the URL.
     */
    public Request<?> account(Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V2_BASE_URL).buildUpon()
                .appendPath(ACCOUNT_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.GET, uri.toString(), UserResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putParam(LOCALE_PARAM, getLocale());

        return mRequestQueue.add(builder.build());
    }

    /**
     * Sends an empty map, so the only field in the update is the locale from getLocale. This
     * pushes the current app locale to the account. A new map is made on each call.
     */
    public Request<?> updateLocale(Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        return accountUpdate(new HashMap<>(), listener, errorListener);
    }

    /**
     * Sent as POST, with the override header asking the server to treat it as PATCH. The caller's
     * fields are added first and the locale after them, and caching is turned off for this write.
     */
    public Request<?> accountUpdate(Map<String, String> params, Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V2_BASE_URL).buildUpon()
                .appendPath(ACCOUNT_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), UserResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putHeader("X-HTTP-Method-Override", "PATCH")
                .putParams(params)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);

        return mRequestQueue.add(builder.build());
    }

    /**
     * No auth headers are sent. A null location sends only the locale. Otherwise the coordinates
     * are added via String.valueOf: LatLng(52.1, 5.3) adds latitude=52.1&longitude=5.3.
     */
    public Request<?> clinics(LatLng location, Listener<ClinicResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri.Builder uriBuilder = Uri.parse(V2_BASE_URL).buildUpon()
                .appendPath(CLINICS_ENDPOINT)
                .appendQueryParameter(LOCALE_PARAM, getLocale());
        if (location != null) {
            uriBuilder.appendQueryParameter(LATITUDE_PARAM, String.valueOf(location.latitude))
                    .appendQueryParameter(LONGITUDE_PARAM, String.valueOf(location.longitude));
        }
        Uri uri = uriBuilder.build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.GET, uri.toString(), ClinicResponse.class, listener, errorListener);
        return mRequestQueue.add(builder.build());
    }

    /**
     * The url is a full address from the caller and is not built on either base. The locale is
     * added both to its query string and through putParam.
     */
    public Request<?> cmsPage(String url, Listener<CmsPage> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter(LOCALE_PARAM, getLocale())
                .build();
        final RequestBuilder builder = new RequestBuilder<>(Request.Method.GET, uri.toString(), CmsPage.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putParam(LOCALE_PARAM, getLocale());
        return mRequestQueue.add(builder.build());
    }

    /**
     * appendEncodedPath keeps the slash in "exams/dashboard" as a path separator, giving V2 base +
     * /exams/dashboard?locale=...
     */
    public Request<?> dashboard(Listener<DashboardResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V2_BASE_URL).buildUpon()
                .appendEncodedPath(DASHBOARD_ENDPOINT)
                .appendQueryParameter(LOCALE_PARAM, getLocale())
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.GET, uri.toString(), DashboardResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders());
        return mRequestQueue.add(builder.build());
    }

    /**
     * The id becomes its own path segment, so exam 42 goes to V1 base + /exams/42. It uses the
     * same POST-plus-PATCH-override pattern as accountUpdate.
     */
    public Request<?> examUpdate(int examId, Map<String, String> params, Listener<ExamResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(EXAMS_ENDPOINT)
                .appendPath(String.valueOf(examId))
                .build();
        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), ExamResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putHeader("X-HTTP-Method-Override", "PATCH")
                .putParams(params)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);

        return mRequestQueue.add(builder.build());
    }

    /**
     * Sends no auth header, since this call is what starts a session. The caller's map supplies
     * the login fields.
     */
    public Request<?> facebookSession(Map<String, String> params, Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(FACEBOOK_SESSION_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), UserResponse.class, listener, errorListener)
                .putParams(params)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);
        return mRequestQueue.add(builder.build());
    }

    /**
     * Sends the stored push "registration_id" as device_token together with the current auth
     * token.
     */
    public Request<?> logout(Listener<MessageResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(LOGOUT_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), MessageResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putParam(DEVICE_TOKEN_PARAM, EDPApp.getPrefs().get("registration_id"))
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);
        return mRequestQueue.add(builder.build());
    }

    /**
     * The locale is in the query string, and the token is sent only if one is stored.
     */
    public Request<?> menu(Listener<SidebarMenuResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V2_BASE_URL).buildUpon()
                .appendPath(MENU_ENDPOINT)
                .appendQueryParameter(LOCALE_PARAM, getLocale())
                .build();
        final RequestBuilder builder = new RequestBuilder<>(Request.Method.GET, uri.toString(), SidebarMenuResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders());
        return mRequestQueue.add(builder.build());
    }

    /**
     * The id becomes a path segment under reminder-setting, and the PATCH is sent as a POST with
     * an override header.
     */
    public Request<?> reminderSettingUpdate(int reminderSettingId, Map<String, String> params, Listener<ReminderSettingResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(REMINDER_SETTING_ENDPOINT)
                .appendPath(String.valueOf(reminderSettingId))
                .build();
        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), ReminderSettingResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putHeader("X-HTTP-Method-Override", "PATCH")
                .putParams(params)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);
        return mRequestQueue.add(builder.build());
    }

    /**
     * Unauthenticated; only the email and locale are posted.
     */
    public Request<?> resetPassword(String email, Listener<MessageResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(RESET_PASSWORD_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), MessageResponse.class, listener, errorListener)
                .putParam(EMAIL_PARAM, email)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);

        return mRequestQueue.add(builder.build());
    }

    /**
     * No auth header is sent. The credentials go as form fields, with caching off.
     */
    public Request<?> signIn(String email, String password, Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(SIGN_IN_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), UserResponse.class, listener, errorListener)
                .putParam(EMAIL_PARAM, email)
                .putParam(PASSWORD_PARAM, password)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);
        return mRequestQueue.add(builder.build());
    }

    /**
     * The only call that sets the device-type header, here with the value "Android". The caller's
     * map carries the sign-up fields.
     */
    public Request<?> signUp(Map<String, String> params, Listener<UserResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(SIGN_UP_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), UserResponse.class, listener, errorListener)
                .putHeader(DEVICE_TYPE_HEADER, "Android")
                .putParams(params)
                .putParam(LOCALE_PARAM, getLocale())
                .isCached(false);
        return mRequestQueue.add(builder.build());
    }

    /**
     * device_type is sent as "android_mobile", not the "Android" header value used in signUp. The
     * longer retry policy is set on the built request before it is queued, so it applies from the
     * first attempt.
     */
    public Request<?> registerDevice(String registrationId, Listener<DeviceResponse> listener, ErrorListener<ErrorResponse> errorListener) {
        Uri uri = Uri.parse(V1_BASE_URL).buildUpon()
                .appendPath(REGISTER_ENDPOINT)
                .build();

        final RequestBuilder builder = new RequestBuilder<>(Request.Method.POST, uri.toString(), DeviceResponse.class, listener, errorListener)
                .putHeaders(getAuthHeaders())
                .putParam(DEVICE_TOKEN_PARAM, registrationId)
                .putParam(DEVICE_TYPE_PARAM, "android_mobile")
                .putParam(LOCALE_PARAM, getLocale());
        return mRequestQueue.add(builder.build().setRetryPolicy(retryPolicy()));
    }

    /**
     * Builds a new map on each call. A null or empty token yields an empty map, so putHeaders adds
     * nothing and the request goes out without X-Auth-Token.
     */
    private Map<String, String> getAuthHeaders() {
        String token = EDPApp.getPrefs().get("token");
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(token)) {
            headers.put(AUTH_TOKEN_HEADER, token);
        }
        return headers;
    }

    /**
     * The device's default locale, formatted by LocaleManager, is passed as the fallback for the
     * stored "locale" preference.
     */
    private String getLocale() {
        String localeString = LocaleManager.localeToString(Locale.getDefault());
        return EDPApp.getPrefs().get("locale", localeString);
    }

}
