package com.melneto.edp;

import java.util.Map;

/**
 * The app's analytics events, sent through EDPApp.getAnalytics(). Screens and buttons get a
 * prefix: "view_activity_", "view_fragment_", "button_". Properties may be null.
 */
public class EDPAnalytics {

    public static void log(String event, Map<String, String> properties) {
        EDPApp.getAnalytics().logEvent(event, properties);
    }

    public static void logActivity(String name, Map<String, String> properties) {
        log("view_activity_" + name, properties);
    }

    public static void logFragment(String name, Map<String, String> properties) {
        log("view_fragment_" + name, properties);
    }

    public static void logButton(String name, Map<String, String> properties) {
        log("button_" + name, properties);
    }
}
