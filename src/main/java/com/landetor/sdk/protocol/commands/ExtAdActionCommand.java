/*
 * Reports an ad event from a named ad platform, with its revenue, type and unit type, as an
 * "extAdAction" event. getArgs and save produce the same JSON, and load restores every field from
 * it.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtAdActionCommand extends Command {
    public static String ID = "extAdAction";

    String type;
    double revenue = 0;
    String platform;
    String unitType;

    public ExtAdActionCommand(String platform, double revenue, String type, String unitType) {
        super();
        id = ID;
        this.platform = platform;
        this.revenue = revenue;
        this.type = type;
        this.unitType = unitType;
    }

    public ExtAdActionCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public JSONObject getArgs() {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            // org.json rejects NaN or infinite doubles, so such a revenue makes getArgs print the
            // error and return null.
            obj.put("revenue", revenue);
            obj.put("type", type);
            obj.put("unitType", unitType);
            obj.put("platform", platform);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void load(JSONObject json) {
        try {
            id = json.getString("event");
            at = json.getLong("at");
            revenue = json.getDouble("revenue");
            // All four fields are required on load. A null type, unit type or platform was saved
            // as no key, so loading stops at that key and leaves it and any later fields null.
            type = json.getString("type");
            unitType = json.getString("unitType");
            platform = json.getString("platform");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
