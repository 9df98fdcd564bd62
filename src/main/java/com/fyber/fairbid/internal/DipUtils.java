package com.fyber.fairbid.internal;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public final class DipUtils {

    private DipUtils() {
    }

    /**
     * URL-encodes the value as UTF-8.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so the raw value comes back only in theory.
            return value;
        }
    }

    /**
     * The map's value, or def when the key is missing or its value is empty.
     */
    public static String getOrDefault(Map<String, String> map, String key, String def) {
        final String value = map.get(key);
        // A key present with an empty value counts as missing.
        return TextUtils.isEmpty(value) ? def : value;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 50 dp at density 2.75 is 137.5, giving 138.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The SIM's country, else the network's, else the locale's; an ISO alpha-2 code, may be empty.
     */
    public static String getCountryCode(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService may give null; the country then comes from the locale.
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                return telephonyManager.getSimCountryIso();
            }
            if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                return telephonyManager.getNetworkCountryIso();
            }
        }
        // Empty when the default locale names no country.
        return Locale.getDefault().getCountry();
    }
}
