/*
 * Builds the app's shared services once in onCreate and keeps them in static fields that the
 * getters hand out: preferences, an API manager and an image loader over one Volley request queue,
 * analytics and Facebook login. The fields stay null until onCreate has run, so nothing may call
 * the getters earlier. The auth token and the skip-signup flag live in the preferences, and
 * isAuthenticated is true only for a stored token that is not empty.
 */
package com.melneto.edp;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.melneto.edp.api.ApiManager;
import com.pelverio.utils.Analytics;
import com.pelverio.utils.FacebookUtils;
import com.pelverio.utils.Prefs;

/**
 * The app's start: creates the shared pieces in onCreate and hands them out statically.
 */
public class EDPApp extends Application {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_SKIP_SIGNUP = "skip_signup";
    private static final int IMAGE_CACHE_ENTRIES = 20;

    /**
     * The application context, not an activity's, so keeping it in a static field holds no
     * activity alive.
     */
    private static Context mContext;
    private static Prefs mPrefs;
    private static ApiManager mApi;
    private static ImageLoader mImageLoader;
    private static Analytics mAnalytics;
    private static FacebookUtils mFacebookUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPrefs = new Prefs(mContext);

        // The API manager and the image loader share this one queue, so their requests go through
        // the same dispatchers.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        mApi = new ApiManager(requestQueue);

        // LruCache counts entries here because sizeOf isn't overridden, so it keeps at most 20
        // bitmaps and drops the least recently used URL past that.
        final LruCache<String, Bitmap> imageCache = new LruCache<>(IMAGE_CACHE_ENTRIES);
        mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return imageCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCache.put(url, bitmap);
            }
        });

        mAnalytics = new Analytics(mContext, Analytics.Service.MIXPANEL, MIXPANEL_TOKEN);
        mFacebookUtils = new FacebookUtils();
    }

    public static Context getContext() {
        return mContext;
    }

    public static Prefs getPrefs() {
        return mPrefs;
    }

    public static ApiManager getApi() {
        return mApi;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static Analytics getAnalytics() {
        return mAnalytics;
    }

    public static FacebookUtils getFacebookUtils() {
        return mFacebookUtils;
    }

    /**
     * The auth token stored at sign-in or sign-up, or null.
     */
    public static String getToken() {
        return mPrefs.get(PREF_TOKEN);
    }

    public static boolean isAuthenticated() {
        // A missing token (null) and an empty string both count as signed out.
        return !TextUtils.isEmpty(getToken());
    }

    public static boolean hasSkippedSignup() {
        // parseBoolean gives false for null, so an absent preference means signup wasn't skipped;
        // only "true", in any case, gives true.
        return Boolean.parseBoolean(mPrefs.get(PREF_SKIP_SIGNUP));
    }

    public static void setSkipSignup(boolean skipped) {
        // Kept as "true" or "false" because Prefs stores only strings.
        mPrefs.set(PREF_SKIP_SIGNUP, String.valueOf(skipped));
    }
}
