/*
 * Names of usage events passed to AnalyticsTracker; each is logged by its enum name.
 */
package com.dorratro.analytics;

public enum AnalyticsTrackerEvent {
    DORRATRO_SEARCH,
    WEBVIEW_PAGE_LOADED,
    COPY,
    TRANSLATE,
    WEB_SEARCH,
    SELECT_TEXT
}
