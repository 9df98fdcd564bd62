// Stand-in for the marketplace SDK's returned ad type (com.fyber.inneractive, a separate SDK):
// the kinds of ad the exchange can answer with, by the number in its response header.
package com.fyber.inneractive.sdk.response;

public enum ReturnedAdType {
    RETURNED_ADTYPE_HTML(1),
    RETURNED_ADTYPE_MRAID(2),
    RETURNED_ADTYPE_VAST(3),
    RETURNED_ADTYPE_PMN(8);

    public final int value;

    ReturnedAdType(int value) {
        this.value = value;
    }

    /**
     * Null for a number no type has.
     */
    public static ReturnedAdType fromValue(int value) {
        for (ReturnedAdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
