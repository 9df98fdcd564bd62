/*
 * Records spending an amount of a currency on a sink at a place as a "consume" event. An optional
 * campaign id is set after construction through setCampaign. getArgs and save produce the same
 * JSON object, and the JSON constructor restores it through load.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class ConsumeCommand extends Command {
    public static final String ID = "consume";

    String currency;
    int amount;
    String sink;
    String place;
    String camp;

    public ConsumeCommand(String currency, int amount, String sink, String place) {
        super();
        id = ID;
        this.currency = currency;
        this.amount = amount;
        this.sink = sink;
        this.place = place;
    }

    public void setCampaign(String id) {
        camp = id;
    }

    public ConsumeCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            currency = obj.getString("currency");
            amount = obj.getInt("amount");
            sink = obj.getString("sink");
            place = obj.getString("place");
            // camp is read last and is required here. If it was never set, org.json wrote no camp
            // key, so loading throws here after every other field is filled, and the empty catch
            // leaves camp null without printing anything.
            camp = obj.getString("camp");
        } catch (Exception e) {
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }

    @Override
    public JSONObject getArgs() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            obj.put("currency", currency);
            obj.put("amount", amount);
            obj.put("sink", sink);
            obj.put("place", place);
            obj.put("camp", camp);

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
