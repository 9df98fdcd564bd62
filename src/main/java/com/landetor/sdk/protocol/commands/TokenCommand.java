/*
 * Registers a push token together with the service type it belongs to, as a JSON event carrying
 * "token" and "type" beside the event id and time; save returns the same object as getArgs.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * A push token and the service it belongs to.
 */
public class TokenCommand extends Command {
    public static final String ID = "token";
    String token;
    String type;

    public TokenCommand(String token, String type) {
        super();
        id = ID;
        this.token = token;
        this.type = type;
    }

    public TokenCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            token = obj.getString("token");
            // If "token" is missing, type is never read and keeps its default, since one exception
            // ends the whole load.
            type = obj.getString("type");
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
            obj.put("token", token);
            obj.put("type", type);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
