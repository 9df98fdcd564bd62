package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The tracking URLs an auction hands out: impression, click and win notification.
 */
public final class AuctionPayload {
    /**
     * No tracking URLs: the ad tracks itself.
     */
    public static final AuctionPayload DEFAULT = new AuctionPayload(null, null, null);

    /**
     * Final, since DEFAULT is a single instance that every result can share.
     */
    public final String impressionUrl;
    public final String clickUrl;
    public final String notificationUrl;

    public AuctionPayload(String impressionUrl, String clickUrl, String notificationUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.notificationUrl = notificationUrl;
    }

    /**
     * Reads "impression_url", "click_url" and "notification_url"; a missing one stays null.
     */
    @NonNull
    public static AuctionPayload fromJson(@NonNull JSONObject json) {
        // Only an absent key gives null; a value of another JSON type comes back as its text.
        return new AuctionPayload(json.optString("impression_url", null),
                json.optString("click_url", null),
                json.optString("notification_url", null));
    }
}
