/*
 * Reports an action on an ad campaign as an "adAction" event, with three action strings provided
 * as constants; the constructor accepts any string. It saves to and loads from JSON under the
 * event, at, adAction and camp keys, and save returns the same object as getArgs.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class AdvActionCommand extends Command
{
    public final static String CLICKED = "clicked";
    public final static String SHOWED = "showed";
    public final static String LOADED = "loaded";


    public static String ID = "adAction";

    private String camp;
    private String adAction;

    public AdvActionCommand(String camp, String adAction)
    {
        super();
        id = ID;
        this.camp = camp;
        this.adAction = adAction;
    }

    public AdvActionCommand(JSONObject obj)
    {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj)
    {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            // adAction is read before camp, so a record without adAction leaves both fields null.
            adAction = obj.getString("adAction");
            camp = obj.getString("camp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save()
    {
        return getArgs();
    }
    @Override
    public JSONObject getArgs() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            obj.put("adAction", adAction);
            obj.put("camp", camp);

            return obj;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
