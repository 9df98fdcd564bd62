package com.landetor.sdk;

import android.util.Log;

/**
 * SDK log. Info and debug lines are written only in debug mode; warnings and errors always.
 */
public class L {
    /**
     * Off by default. Set it before logging to see info and debug lines.
     */
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * msg may be null, e.g. an exception's message.
     */
    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Log.e(tag, String.valueOf(msg));
    }
}
