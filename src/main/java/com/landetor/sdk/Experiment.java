package com.landetor.sdk;

import org.json.JSONObject;

/**
 * An experiment the server holds for the game: its id and the parameters the game applies.
 */
public class Experiment {
    final String id;
    final JSONObject params;

    /**
     * A missing id becomes the empty string, and missing params become null.
     */
    Experiment(JSONObject json) {
        id = json.optString("id");
        params = json.optJSONObject("params");
    }

    /**
     * Returns null if building fails.
     */
    public JSONObject save() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            // JSONObject.put with null removes the key, so an experiment without params is saved
            // without it.
            obj.put("params", params);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
