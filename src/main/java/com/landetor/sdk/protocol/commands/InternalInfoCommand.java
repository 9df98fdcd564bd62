/*
 * Reports an internal exception as an "internalInfo" event. It holds the class and method where
 * the exception happened, a priority, additional info, the full stack trace and a repeat count.
 * The constructor renders the exception's stack trace to text. getArgs and save produce the same
 * JSON, and load restores it.
 */
package com.landetor.sdk.protocol.commands;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class InternalInfoCommand extends Command {
    public static final String ID = "internalInfo";

    String className;
    String methodName;
    String exception;
    String priority;
    String stacktrace;
    String addInfo;
    /**
     * Starts at 1 and goes up by one on each IncCount call, so it is 3 after two calls.
     */
    int count = 1;

    /**
     * e must not be null, because its message and stack trace are read here.
     */
    public InternalInfoCommand(String className, String methodName, Exception e, String priority, String addInfo) {
        super();
        id = ID;

        this.className = className;
        this.methodName = methodName;
        // The message is kept in exception, but getArgs writes no key for it, so it is null after
        // a load.
        this.exception = e.getMessage();
        this.priority = priority;
        StringWriter sw = new StringWriter();
        // Prints the exception's full trace, including any causes, into the string buffer so it
        // can be stored as text.
        e.printStackTrace(new PrintWriter(sw));
        this.stacktrace = sw.toString();
        this.addInfo = addInfo;
    }

    public InternalInfoCommand(JSONObject obj) {
        super();
        load(obj);
    }

    public void IncCount() {
        this.count++;
    }

    @Override
    public JSONObject getArgs() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", getID());
            obj.put("at", getAt());
            obj.put("stacktrace", stacktrace);
            obj.put("className", className);
            obj.put("methodName", methodName);
            obj.put("priority", priority);
            obj.put("addInfo", addInfo);
            obj.put("count", count);

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void load(JSONObject obj) {
        try {
            id = obj.getString("event");
            at = obj.getLong("at");
            stacktrace = obj.getString("stacktrace");
            className = obj.getString("className");
            methodName = obj.getString("methodName");
            // A null priority or addInfo was written as no key and loads as null.
            priority = obj.optString("priority", null);
            addInfo = obj.optString("addInfo", null);
            // count is read last and is required; a record without it keeps the initial value of
            // 1.
            count = obj.getInt("count");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
