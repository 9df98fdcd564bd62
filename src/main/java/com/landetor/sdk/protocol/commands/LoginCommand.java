/*
 * Carries the session-start event: the five login fields plus the inherited id and at. getArgs
 * writes them to JSON and load reads them back under the same keys, with the "event" key holding
 * id. save returns the object getArgs builds, so the stored form and the sent form match.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * Session start: the game, store, platform and SDK version this user runs.
 */
public class LoginCommand extends Command {
    public static final String ID = "login";
    String game;
    String store;
    String platform;
    String version;
    boolean nonPersonal;

    /**
     * id is set to ID here; at is not set in this class.
     */
    public LoginCommand(String game, String store, String platform, String version, boolean nonPersonal) {
        super();
        id = ID;
        this.game = game;
        this.store = store;
        this.platform = platform;
        this.version = version;
        this.nonPersonal = nonPersonal;
    }

    public LoginCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        // Keys are read in order, so the first missing or mistyped one throws; the fields after it
        // keep their defaults and the error is only printed.
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            game = obj.getString("game");
            store = obj.getString("store");
            platform = obj.getString("platform");
            version = obj.getString("version");
            nonPersonal = obj.getBoolean("nonPersonal");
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
            obj.put("game", game);
            obj.put("store", store);
            obj.put("platform", platform);
            obj.put("version", version);
            obj.put("nonPersonal", nonPersonal);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
