/*
 * Writes SDK log lines at debug, info, warn and error level, all under the one tag from Analytics,
 * so the SDK's output can be filtered together.
 */
package com.fyber.fairbid.internal;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(String msg) {
        Log.d(Analytics.LOG_TAG, msg);
    }

    public static void info(String msg) {
        Log.i(Analytics.LOG_TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(Analytics.LOG_TAG, msg);
    }

    public static void error(String msg) {
        Log.e(Analytics.LOG_TAG, msg);
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(Analytics.LOG_TAG, msg, throwable);
    }

    /**
     * Milestones that test automation looks for in the log.
     */
    public static void automation(String msg) {
        // The prefix sets these lines apart from ordinary info lines under the same tag.
        Log.i(Analytics.LOG_TAG, "automation - " + msg);
    }
}
