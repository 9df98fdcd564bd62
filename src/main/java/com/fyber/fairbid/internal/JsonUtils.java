package com.fyber.fairbid.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The object under key, or an empty object when it is absent or not an object; never null.
     */
    @NonNull
    public static JSONObject optJsonObject(@NonNull JSONObject json, String key) {
        final JSONObject value = json.optJSONObject(key);
        // The fallback is a fresh object that is not put into json, so writes to it are not stored
        // there.
        return value != null ? value : new JSONObject();
    }
}
