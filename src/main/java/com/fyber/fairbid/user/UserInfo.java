package com.fyber.fairbid.user;

import java.util.UUID;

/**
 * What is known about the app's user; the publisher tells nothing, so the SDK makes up an id and
 * the rest stays unknown.
 */
public final class UserInfo {
    /**
     * Made once per class load and never stored, so every new process gets a new id.
     */
    private static final String generatedUserId = UUID.randomUUID().toString();

    private UserInfo() {
    }

    /**
     * An id made up for this process.
     */
    public static String getUserId() {
        return generatedUserId;
    }

    /**
     * The publisher's own id: none.
     */
    public static String getRawUserId() {
        return null;
    }

    public static Gender getGender() {
        return Gender.UNKNOWN;
    }

    /**
     * Null: no birth date is known.
     */
    public static Integer getAgeFromBirthdate() {
        return null;
    }
}
