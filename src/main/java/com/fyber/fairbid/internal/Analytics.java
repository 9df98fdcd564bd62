/*
 * Declares static analytics settings: a log tag, a platform name, an event endpoint, a preference
 * key, a loaded flag and a track hash that starts empty.
 */
package com.fyber.fairbid.internal;

public class Analytics {

    public static final String LOG_TAG = "FairBidSDK";

    static final String FAIRBID_SDK_PLATFORM = "android";

    private static boolean loaded = false;

    private static final String FAIRBID_ENDPOINT = "sdk_event";

    private static String trackHash = "";

    private static final String FAIRBID_ANALYTICS_ID_PREF = "heyzap_button_analytics_id";

}
