/*
 * Reports that a push message arrived, identified only by its campaign, and round-trips that
 * campaign through JSON under the "camp" key alongside the event id and time.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * A push message that reached the user, named by its campaign.
 */
public class PushDeliveredCommand extends Command {
    public static final String ID = "pushDelivered";
    String camp;

    public PushDeliveredCommand(String camp) {
        super();
        id = ID;
        this.camp = camp;
    }

    public PushDeliveredCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            camp = obj.getString("camp");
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
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            // Android's org.json drops a key whose value is null, so a null campaign yields no
            // "camp" key, and a later load of that object fails at that key.
            obj.put("camp", camp);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
