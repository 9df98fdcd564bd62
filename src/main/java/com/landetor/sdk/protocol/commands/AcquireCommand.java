/*
 * Records that an amount of a currency was gained, with its source and place, as an "acquire"
 * event. The first constructor fills it for sending, and the JSON constructor rebuilds it from a
 * saved record through load. save and getArgs both produce the same JSON, with the event and at
 * keys added to the four fields.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class AcquireCommand extends Command {
    public static String ID = "acquire";
    String currency;
    int amount;
    String source;
    String place;

    public AcquireCommand(String currency, int amount, String source, String place) {
        super();
        id = ID;
        this.currency = currency;
        this.amount = amount;
        this.source = source;
        this.place = place;
    }

    public AcquireCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            // All six keys are required; a missing one stops loading there, prints the error and
            // leaves later fields at their defaults (null or 0).
            id = obj.getString("event");
            at = obj.getLong("at");
            currency = obj.getString("currency");
            amount = obj.getInt("amount");
            source = obj.getString("source");
            place = obj.getString("place");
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
            obj.put("currency", currency);
            obj.put("amount", amount);
            obj.put("source", source);
            obj.put("place", place);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
