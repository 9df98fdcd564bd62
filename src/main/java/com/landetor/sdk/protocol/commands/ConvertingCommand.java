/*
 * Records a conversion of resources at a place as a "converting" event with an optional campaign.
 * Resources are held as JSON text. The map constructor turns a map into that text, so {gold=5}
 * becomes {"gold":5}, and getArgs parses it back into a nested object.
 */
package com.landetor.sdk.protocol.commands;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class ConvertingCommand extends Command {
    public static final String ID = "converting";

    String resources = "{}";
    String place;
    String camp;

    public ConvertingCommand(String resource, String place) {
        super();
        id = ID;
        this.resources = resource;
        this.place = place;
    }

    public ConvertingCommand(JSONObject json) {
        super();
        load(json);
    }

    public ConvertingCommand(Map<String, Long> resource, String place) {
        this(new JSONObject(resource).toString(), place);
    }

    public void setCampaign(String id) {
        camp = id;
    }

    @Override
    public void load(JSONObject json) {
        try {
            id = json.getString("event");
            // resources is saved as a nested object; on Android's org.json, getString returns that
            // object's JSON text, which matches how the field is held.
            resources = json.getString("resources");
            at = json.getLong("at");
            place = json.getString("place");
            // camp is optional on load, matching getArgs, which writes it only when it is set and
            // non-empty.
            if (json.has("camp"))
                camp = json.getString("camp");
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
            // Text that is not a JSON object throws here; the catch logs the place and resources,
            // and getArgs, and so save, returns null.
            obj.put("resources", new JSONObject(resources));
            obj.put("place", place);

            if (camp != null && !camp.isEmpty())
                obj.put("camp", camp);

            return obj;
        } catch (Exception e) {
            Log.e("LandeTor::Convert", " json error for: " + "place: " + place + "   " + "resources: " + resources);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
