package com.fyber.fairbid.user;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * What the publisher tells about its user; the SDK makes up an id when it has none.
 */
public final class UserInfo {
    private static final String generatedUserId = UUID.randomUUID().toString();
    private static volatile String userId;
    private static volatile Date birthDate;
    private static volatile Gender gender = Gender.UNKNOWN;

    private UserInfo() {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setBirthDate(Date date) {
        birthDate = date;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    /**
     * The publisher's id, else one made up for this process.
     */
    public static String getUserId() {
        return TextUtils.isEmpty(userId) ? generatedUserId : userId;
    }

    public static String getRawUserId() {
        return userId;
    }

    public static Gender getGender() {
        return gender;
    }

    /**
     * Full years since the birth date, or null when none is set.
     */
    public static Integer getAgeFromBirthdate() {
        final Date date = birthDate;
        if (date == null) {
            return null;
        }
        final Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        final Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }
}
