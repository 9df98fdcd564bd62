/*
 * Builds the parameters of a user request. create returns a new instance that already holds the
 * common parameters plus user_id from UserInfo, and the class also exposes one shared date format
 * fixed to UTC.
 */
package com.fyber.fairbid.auction;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.RequestParams;
import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class UserRequestParams extends RequestParams {
    /**
     * Uses a 24-hour clock and the US locale, so the output does not vary with the device locale;
     * the static block below fixes its zone to UTC.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Prevents outside from creating an instance.
     */
    private UserRequestParams() {
        addCommonParams();
        addParam("user_id", UserInfo.getUserId());
    }

    @NonNull
    public static UserRequestParams create() {
        return new UserRequestParams();
    }
}
