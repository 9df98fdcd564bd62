// Stand-in for the marketplace SDK's event reporting (com.fyber.inneractive, a separate SDK): an
// event is "sent" by logging it and keeping it in SENT, where a test reads it.
package com.fyber.inneractive.sdk.events;

import android.util.Log;

import com.fyber.inneractive.sdk.response.ResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SdkEvent {
    public static final List<SdkEvent> SENT = Collections.synchronizedList(new ArrayList<SdkEvent>());

    public final EventType type;
    /**
     * The event's attributes, with the response data's session and network when it has one.
     */
    public final Map<String, Object> attributes;

    SdkEvent(EventType type, Map<String, Object> attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "event " + type + " " + attributes;
    }

    public static final class Attributes {
        final Map<String, Object> values = new LinkedHashMap<>();

        public Attributes put(String key, Object value) {
            values.put(key, value);
            return this;
        }
    }

    public static final class Builder {
        private final EventType type;
        private final ResponseData responseData;
        private Attributes attributes = new Attributes();

        /**
         * @param request the ad request the event concerns, if any
         */
        public Builder(EventType type, Object request, ResponseData responseData) {
            this.type = type;
            this.responseData = responseData;
        }

        public Builder withAttributes(Attributes attributes) {
            this.attributes = attributes;
            return this;
        }

        public void send() {
            final Map<String, Object> values = new LinkedHashMap<>(attributes.values);
            if (responseData != null) {
                values.put("session_id", responseData.sessionId);
                values.put("ad_network", responseData.adNetwork);
            }
            final SdkEvent event = new SdkEvent(type, values);
            Log.i("SdkEvent", "sent " + event);
            SENT.add(event);
        }
    }
}
