// Stand-in for the marketplace SDK's obfuscated capabilities holder com.fyber.inneractive.sdk.b.b.a
// (a separate SDK), kept under its own name: the static field a, set when the SDK starts, answers
// which returned ad types the device can render.
package com.fyber.inneractive.sdk.b.b;

import android.content.Context;

import com.fyber.inneractive.sdk.response.ReturnedAdType;

public final class a {
    public static a a;

    public final Context context;

    public a(Context context) {
        this.context = context;
    }

    /**
     * VAST, MRAID and HTML render on the device; PMN ads are rendered by their own networks.
     */
    public boolean c(ReturnedAdType type) {
        return type != null && type != ReturnedAdType.RETURNED_ADTYPE_PMN;
    }
}
