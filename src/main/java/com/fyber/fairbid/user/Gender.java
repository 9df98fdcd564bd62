/*
 * Maps each gender to the one-letter code held in code.
 */
package com.fyber.fairbid.user;

public enum Gender {
    MALE("m"),
    FEMALE("f"),
    UNKNOWN("u");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
