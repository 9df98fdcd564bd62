// Stand-in for the marketplace SDK's obfuscated ad request URL builder com.fyber.inneractive.sdk.k.b
// (a separate SDK), kept under its own name: a() gives the base URL with the device's parameters
// as its query. a_4 asks for VAST video, b for VAST 3+ features, c_3 for MRAID/HTML.
package com.fyber.inneractive.sdk.k;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class b {
    private final String baseUrl;
    public boolean a_4;
    public boolean b;
    public boolean c_3;

    public b(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String a() {
        final com.fyber.inneractive.sdk.b.b.a sdk = com.fyber.inneractive.sdk.b.b.a.a;
        final Context context = sdk != null ? sdk.context : null;
        final DisplayMetrics metrics = context != null
                ? context.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (context != null) {
            builder.appendQueryParameter("bid", context.getPackageName());
        }
        builder.appendQueryParameter("dnt", "false")
                .appendQueryParameter("lng", Locale.getDefault().getLanguage())
                .appendQueryParameter("dml", Build.MODEL)
                .appendQueryParameter("h", String.valueOf(metrics.heightPixels))
                .appendQueryParameter("w", String.valueOf(metrics.widthPixels));
        // supported types: 1 VAST, 2 VAST 3+, 4 MRAID/HTML
        int f = 0;
        if (a_4) {
            f |= 1;
            builder.appendQueryParameter("protocols", b ? "2,3,5,6" : "2,5")
                    .appendQueryParameter("mimes", "video/mp4,video/webm");
        }
        if (b) {
            f |= 2;
        }
        if (c_3) {
            f |= 4;
            builder.appendQueryParameter("api", "3,5");
        }
        builder.appendQueryParameter("f", String.valueOf(f));
        return builder.build().toString();
    }
}
