/*
 * Formats and sends debug log lines for one auction on one placement. Each line is tagged with the
 * calling thread, an identity tag for the auction, the ad type and the placement name. The
 * constructor captures these values once, and both log methods return the logger, so calls can be
 * chained.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.placements.PlacementRequest;

import java.util.Locale;

public final class AuctionLogger {
    private final Constants.AdType adType;
    private final String instanceId;
    private final String placementName;

    AuctionLogger(@NonNull PlacementRequest placement, AuctionAgent auction) {
        placementName = placement.placement.name;
        adType = placement.placement.adType;
        // The hex form of the auction's identity hash code tells concurrent auctions apart in the
        // log; with a null auction it is empty, and buildMessage then drops the parenthesised tag.
        instanceId = auction != null ? Integer.toHexString(System.identityHashCode(auction)) : "";
    }

    public final AuctionLogger log(String msg) {
        Logger.debug(buildMessage(msg));
        return this;
    }

    /**
     * msg is a Locale.ENGLISH format pattern, so number formatting does not follow the device
     * locale; a pattern that does not match args throws from String.format before anything is
     * logged.
     */
    public final AuctionLogger log(String msg, Object... args) {
        Logger.debug(buildMessage(String.format(Locale.ENGLISH, msg, args)));
        return this;
    }

    @NonNull
    private String buildMessage(String msg) {
        // The result has the shape "<thread>: AuctionAgent(<id>) - <adType> - <placement> -
        // <msg>".
        final StringBuilder builder = new StringBuilder();
        builder.append(Thread.currentThread().getName());
        builder.append(": AuctionAgent");
        if (!TextUtils.isEmpty(instanceId)) {
            builder.append('(').append(instanceId).append(')');
        }
        builder.append(" - ").append(adType)
               .append(" - ").append(placementName)
               .append(" - ").append(msg);
        return builder.toString();
    }
}
