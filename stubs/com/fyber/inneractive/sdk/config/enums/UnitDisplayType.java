// Stand-in for the marketplace SDK's unit display types (com.fyber.inneractive, a separate SDK).
package com.fyber.inneractive.sdk.config.enums;

import java.util.Locale;

public enum UnitDisplayType {
    REWARDED,
    INTERSTITIAL,
    BANNER;

    /**
     * By name, any case; null for an unknown value such as "default".
     */
    public static UnitDisplayType fromValue(String value) {
        for (UnitDisplayType type : values()) {
            if (type.name().equals(value == null ? null : value.toUpperCase(Locale.ENGLISH))) {
                return type;
            }
        }
        return null;
    }
}
