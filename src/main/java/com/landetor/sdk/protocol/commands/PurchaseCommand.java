/*
 * Records one real-money purchase as a product, a currency code and a cost. getArgs writes it to
 * JSON, load restores it under the same keys, and save reuses getArgs.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * A real-money purchase.
 */
public class PurchaseCommand extends Command {
    public static final String ID = "purchase";
    String product;
    String currency;
    double cost;

    public PurchaseCommand(String product, String currency, double cost) {
        super();
        id = ID;
        this.product = product;
        this.currency = currency;
        this.cost = cost;
    }

    public PurchaseCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        // A missing key stops loading there, and the fields after it stay unset.
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            product = obj.getString("product");
            currency = obj.getString("currency");
            cost = obj.getDouble("cost");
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
            obj.put("product", product);
            obj.put("currency", currency);
            // org.json rejects NaN and infinite doubles, so a cost of Double.NaN throws here and
            // getArgs returns null.
            obj.put("cost", cost);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
