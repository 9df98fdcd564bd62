package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * User properties to set on the server. Like ConvertingCommand, the properties are kept as JSON
 * object text, so text that is not a JSON object makes getArgs and save return null.
 */
public class ProfileCommand extends Command {
    public static final String ID = "profile";
    /**
     * A command built from JSON keeps this "{}" if load fails before reaching "profile".
     */
    String profile = "{}";

    public ProfileCommand(String profile) {
        super();
        id = ID;
        this.profile = profile;
    }

    public ProfileCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            // Saved as a nested object; Android's getString returns its text form.
            profile = obj.getString("profile");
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
            // The text is parsed again on every call. Text that is not a JSON object throws here,
            // which is caught, so null is returned.
            obj.put("profile", new JSONObject(profile));
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
