package com.fyber.fairbid.internal;

import android.content.Context;

/**
 * Holds the application context, never an activity.
 */
public final class ContextReference {
    private final Context app;

    public ContextReference(Context context) {
        // An activity passed in is not held, so it can be collected.
        app = context.getApplicationContext();
    }

    public final Context getApp() {
        return app;
    }
}
