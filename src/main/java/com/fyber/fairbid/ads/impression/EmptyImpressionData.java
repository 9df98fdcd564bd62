/*
 * Impression data with no network result behind it: only the placement type passed to the
 * constructor is real, the payout is zero with undisclosed accuracy and USD currency, and every
 * other getter returns null.
 */
package com.fyber.fairbid.ads.impression;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;

public final class EmptyImpressionData implements ImpressionData {

    private static final PriceAccuracy undisclosedAccuracy = PriceAccuracy.UNDISCLOSED;

    private PlacementType placementType;

    public EmptyImpressionData(@NonNull PlacementType placementType) {
        this.placementType = placementType;
    }

    @NonNull
    @Override
    public final PriceAccuracy getPriceAccuracy() {
        // Undisclosed accuracy goes with the zero payout, the same pairing NetworkImpressionData
        // makes when its payout is zero.
        return undisclosedAccuracy;
    }

    @Override
    public final double getNetPayout() {
        return 0;
    }

    @NonNull
    @Override
    public final String getCurrency() {
        // The currency is USD even though there is no payout, so callers get a value under the
        // non-null contract.
        return "USD";
    }

    @Nullable
    @Override
    public final String getDemandSource() {
        return null;
    }

    @Nullable
    @Override
    public final String getRenderingSdk() {
        return null;
    }

    @Nullable
    @Override
    public final String getNetworkInstanceId() {
        return null;
    }

    @Nullable
    @Override
    public final String getRenderingSdkVersion() {
        return null;
    }

    @NonNull
    @Override
    public final PlacementType getPlacementType() {
        // Returns whatever the constructor stored, so callers must pass a non-null type for this
        // contract to hold.
        return placementType;
    }

    @Nullable
    @Override
    public final String getCountryCode() {
        return null;
    }

    @Nullable
    @Override
    public final String getImpressionId() {
        return null;
    }

    @Nullable
    @Override
    public final String getAdvertiserDomain() {
        return null;
    }

    @Nullable
    @Override
    public final String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    public final String getCampaignId() {
        return null;
    }
}
