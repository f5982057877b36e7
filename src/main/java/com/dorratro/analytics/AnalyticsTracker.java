/*
 * Writes each usage event as one info-level log line tagged AnalyticsTracker, naming the event and
 * the caller's package.
 */
package com.dorratro.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Records usage events, with their data, in the Android log.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    /**
     * Passes null data, which leaves the data part off the line.
     */
    public static void logEvent(Context context, AnalyticsTrackerEvent event) {
        logEvent(context, event, null);
    }

    public static void logEvent(Context context, AnalyticsTrackerEvent event, Map<String, String> data) {
        // For example, COPY from package p with data {k=v} logs "COPY from p {k=v}".
        Log.i(TAG, event + " from " + context.getPackageName() + (data != null ? " " + data : ""));
    }
}
