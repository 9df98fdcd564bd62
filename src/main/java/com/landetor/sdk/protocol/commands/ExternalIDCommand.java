/*
 * Links the user to an identifier from an external provider as an "externalId" event holding a
 * provider name and a value. getArgs and save produce the same JSON, and load restores both
 * fields.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class ExternalIDCommand extends Command {
    public static String ID = "externalId";

    private String provider;
    private String value;

    public ExternalIDCommand(String provider, String value) {
        // There is no explicit super() call, but Java calls the base constructor implicitly, so at
        // is still set to the current time.
        id = ID;
        this.provider = provider;
        this.value = value;
    }

    public ExternalIDCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            provider = obj.getString("provider");
            value = obj.getString("value");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getArgs() {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            obj.put("provider", provider);
            obj.put("value", value);

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
