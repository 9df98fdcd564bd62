/*
 * Sends a store receipt, its signature, the product it buys and a sandbox flag for the server to
 * check. getArgs writes these with the event id and time, load reads the same keys back, and save
 * is getArgs.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

/**
 * A store receipt for the server to verify; the answer comes back with the receipt.
 */
public class ReceiptCommand extends Command {
    public static final String ID = "receipt";
    String product;
    String receipt;
    String signature;
    /**
     * The field's exact capitalisation is also its JSON key, so the key must be spelled the same
     * way in both load and getArgs.
     */
    boolean sandBox;

    public ReceiptCommand(String product, String receipt, String signature, boolean sandBox) {
        super();
        id = ID;
        this.product = product;
        this.receipt = receipt;
        this.signature = signature;
        this.sandBox = sandBox;
    }

    public ReceiptCommand(JSONObject obj) {
        super();
        load(obj);
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            product = obj.getString("product");
            receipt = obj.getString("receipt");
            signature = obj.getString("signature");
            // sandBox is read last, so a saved object missing "signature" leaves both signature
            // and sandBox at their defaults.
            sandBox = obj.getBoolean("sandBox");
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
            obj.put("receipt", receipt);
            obj.put("signature", signature);
            obj.put("sandBox", sandBox);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
