/*
 * Reports that the user opened a push, identified by a push id rather than a campaign, and
 * serializes it as "pushId" next to the event id and time; save and getArgs give the same object.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * The user opened a push message.
 */
public class PushReactedCommand extends Command {
    public static final String ID = "pushReacted";
    String pushId;

    public PushReactedCommand(String pushId) {
        super();
        id = ID;
        this.pushId = pushId;
    }

    public PushReactedCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            // If the key is absent, the error is printed and pushId keeps its previous value,
            // which is null for a command built from JSON.
            pushId = obj.getString("pushId");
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
            obj.put("pushId", pushId);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
