/*
 * Base for events stored and sent as JSON: each subclass sets id and writes it under "event", with
 * the creation time under "at". at comes from the clock at construction and is replaced by the
 * saved value when a subclass loads one. New commands start in the Idle state.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

abstract public class Command {
    public enum State {
        Idle,
        WaitingResponse,
        Completed
    };
    String id;
    long at = 0;
    JSONObject args;
    State state = State.Idle;
    Command listener;

    public Command() {
        at =  System.currentTimeMillis();
    }

    abstract public JSONObject save();
    abstract public void load(JSONObject obj);

    public String getID() {
        return id;
    }

    public long getAt()  {
        return at;
    }

    abstract public JSONObject getArgs();

    public boolean isIdle() {
        return state == State.Idle;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState(){
        return state;
    }

    /**
     * Every command may be sent unless a subclass overrides this.
     */
    public boolean canSend() {
        return true;
    }
}
