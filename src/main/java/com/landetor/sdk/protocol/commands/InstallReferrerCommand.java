/*
 * Carries install attribution as an "installreferrer" event: five UTM strings plus a map of extra
 * values. getArgs writes the UTM fields as top-level keys and copies the extras into a nested
 * "extra" object. load reads the UTM keys as optional and copies the nested object's entries back
 * into the map. save returns the same object as getArgs.
 */
package com.landetor.sdk.protocol.commands;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InstallReferrerCommand extends Command {
    public static final String ID = "installreferrer";

    private String utm_source;
    private String utm_campaign;
    private String utm_medium;
    private String utm_content;
    private String utm_term;
    private Map<String, Object> extra = new HashMap<>();

    public InstallReferrerCommand(final String utm_source, final String utm_campaign, final String utm_medium,final String utm_content,final String utm_term, Map<String, Object> extra) {
        super();
        id = ID;
        this.utm_source = utm_source;
        this.utm_campaign = utm_campaign;
        this.utm_medium = utm_medium;
        this.utm_content = utm_content;
        this.utm_term = utm_term;
        // The given map is stored as passed, so later changes the caller makes to it show up in
        // getArgs output. A null map makes getArgs fail at its loop, log and return null.
        this.extra = extra;
    }

    public InstallReferrerCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            // optString with a null fallback turns an absent key into null rather than an empty
            // string.
            utm_source = obj.optString("utm_source", null);
            utm_campaign = obj.optString("utm_campaign", null);
            utm_medium = obj.optString("utm_medium", null);
            utm_content = obj.optString("utm_content", null);
            utm_term = obj.optString("utm_term", null);

            // extra is required and read last; a null UTM field was saved as no key and loads as
            // null. A saved record without extra is left with no extras.
            JSONObject jsonObj = obj.getJSONObject("extra");
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObj.get(key);
                // Entries go into the map created by the field initializer, which already exists
                // when load runs from the JSON constructor.
                extra.put(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }

    @Override
    public JSONObject getArgs() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            obj.put("utm_source", utm_source);
            obj.put("utm_campaign", utm_campaign);
            obj.put("utm_medium", utm_medium);
            obj.put("utm_content", utm_content);
            obj.put("utm_term", utm_term);

            JSONObject extraJson = new JSONObject();
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                // An entry whose value is null writes no key, so it is absent after a save and
                // load.
                extraJson.put(entry.getKey(), entry.getValue());
            }
            obj.put("extra", extraJson);

            return obj;
        } catch (Exception e) {
            // The log line carries no field values; only the stack trace printed next identifies
            // the cause.
            Log.e("InstallReferrerCommand", " json error for");
            e.printStackTrace();
        }
        return null;
    }
}
