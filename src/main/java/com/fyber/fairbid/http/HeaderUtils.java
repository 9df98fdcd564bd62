package com.fyber.fairbid.http;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public final class HeaderUtils {

    private HeaderUtils() {
    }

    /**
     * Header names lower-cased, as HTTP names are case-insensitive; a repeated name keeps its
     * first value. Null headers give an empty map.
     */
    @NonNull
    public static Map<String, String> toMap(Header[] headers) {
        final Map<String, String> map = new HashMap<>();
        if (headers != null) {
            for (Header header : headers) {
                // Locale.ENGLISH keeps lower-casing independent of the device: under a Turkish
                // default locale "ID" would become "ıd" with a dotless i.
                final String name = header.getName().toLowerCase(Locale.ENGLISH);
                if (!map.containsKey(name)) {
                    map.put(name, header.getValue());
                }
            }
        }
        return map;
    }
}
