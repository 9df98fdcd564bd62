/*
 * Carries an error message and a stack trace as an "error" event. getArgs and save produce the
 * same JSON, and the JSON constructor restores it through load.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class ErrorCommand extends Command {
    public static final String ID = "error";
    String message;
    String stacktrace;

    public ErrorCommand(String message, String stacktrace) {
        super();
        id = ID;
        this.message = message;
        this.stacktrace = stacktrace;
    }

    public ErrorCommand(JSONObject json) {
        super();
        load(json);
    }

    @Override
    public JSONObject getArgs() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            // A null message or stacktrace writes no key; load reads a missing one as null.
            obj.put("message", message);
            obj.put("stacktrace", stacktrace);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void load(JSONObject json) {
        try {
            id = json.getString("event");
            at = json.getLong("at");
            // message is optional on load and defaults to null.
            message = json.optString("message", null);
            // stacktrace is read with getString, which throws if the key is absent; the exception
            // is printed and stacktrace stays null.
            stacktrace = json.getString("stacktrace");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
