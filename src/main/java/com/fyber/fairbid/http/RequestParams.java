package com.fyber.fairbid.http;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named request parameters, in the order added, sent as one JSON object.
 */
public class RequestParams {
    public String contentType = "application/json";
    /**
     * LinkedHashMap keeps insertion order; adding a key again replaces its value but keeps its
     * first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public final void addParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * The parameters every SDK request carries: platform, OS version, device model and locale.
     */
    public final void addCommonParams() {
        // These go through addParam, so a later addParam with the same key overrides them.
        addParam("platform", "android");
        addParam("os_version", Build.VERSION.RELEASE);
        addParam("device_model", Build.MODEL);
        // Locale.toString joins language and country with an underscore, e.g. "en_US".
        addParam("locale", Locale.getDefault().toString());
    }

    /**
     * A null value leaves its key out.
     */
    @NonNull
    public final JSONObject toJson() {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            try {
                json.put(param.getKey(), param.getValue());
            } catch (JSONException e) {
                // a non-finite number, left out
            }
        }
        return json;
    }
}
