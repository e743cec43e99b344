/*
 * Puts a Mixpanel client behind a small service class. The constructor picks the backend from the
 * Service enum, and logEvent and destroy forward to it. The backend sits in a static field, so
 * every Analytics instance shares the one built most recently, and an Analytics has to be
 * constructed before either method is called.
 */
package com.pelverio.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import org.json.JSONObject;

public class Analytics {

    /**
     * Each constructor call replaces this field, so destroy flushes only the backend set last.
     */
    private static AnalyticsService mAnalytics;

    public enum Service {
        MIXPANEL
    }

    public Analytics(Context context, Service service, String token) {
        switch (service) {
            case MIXPANEL:
                mAnalytics = new MixPanel(context, token);
                break;
        }
    }

    public void logEvent(String eventName, Map<?, ?> properties) {
        mAnalytics.logEvent(eventName, properties);
    }

    public void destroy() {
        mAnalytics.destroy();
    }

    private abstract class AnalyticsService {
        public AnalyticsService (Context context, String token) {}
        abstract void logEvent(String eventName, Map<?, ?> properties);
        abstract void destroy();
    }

    private class MixPanel extends AnalyticsService {

        private MixpanelAPI mMixpanel;

        public MixPanel(Context context, String token) {
            super(context, token);

            mMixpanel = MixpanelAPI.getInstance(context, token);
            // Event tracking and the People profile both use the generated distinct id, and the
            // profile's $name is set to that same id.
            mMixpanel.identify(mMixpanel.getDistinctId());
            mMixpanel.getPeople().identify(mMixpanel.getDistinctId());
            mMixpanel.getPeople().set("$name",mMixpanel.getDistinctId());
        }

        @Override
        public void logEvent(String eventName, Map<?, ?> properties) {
            JSONObject jsonObject = null;
            // Null properties pass a null JSONObject to track, so the event is sent with no
            // properties.
            if (properties != null)
                jsonObject = new JSONObject(properties);
            mMixpanel.track(eventName, jsonObject);
        }

        @Override
        void destroy() {
            // This only sends queued events; the Mixpanel instance itself is kept.
            mMixpanel.flush();
        }
    }

}
