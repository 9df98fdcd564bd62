/*
 * Turns a mediation NetworkResult into an immutable impression record. create uses the reported
 * pricing value as payout and createUndisclosed forces zero; both go through build, which derives
 * price accuracy from payout and model type, keeps the instance ID only for traditional or
 * programmatic models, and normalizes the device country code. The private constructor stores the
 * values with the currency fixed to USD, and the getters return them.
 */
package com.fyber.fairbid.ads.impression;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.DipUtils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;

public final class NetworkImpressionData implements ImpressionData {
    @NonNull
    private final String currency;

    /**
     * Held boxed but assigned from a primitive double, so it is never null and getNetPayout
     * unboxes it without a null.
     */
    @NonNull
    private final Double netPayout;

    @NonNull
    private final ImpressionData.PriceAccuracy priceAccuracy;

    @NonNull
    private final String demandSource;

    @Nullable
    private final String renderingSdk;

    @Nullable
    private final String renderingSdkVersion;

    @Nullable
    private final String networkInstanceId;

    @NonNull
    private final PlacementType placementType;

    @Nullable
    private final String countryCode;

    @Nullable
    private final String impressionId;

    @Nullable
    private final String advertiserDomain;

    @Nullable
    private final String creativeId;

    @Nullable
    private final String campaignId;

    private NetworkImpressionData(double netPayout,
                                  @NonNull PriceAccuracy priceAccuracy,
                                  @NonNull String demandSource,
                                  @NonNull String renderingSdk,
                                  @NonNull String renderingSdkVersion,
                                  @Nullable String networkInstanceId,
                                  @NonNull PlacementType placementType,
                                  @Nullable String countryCode,
                                  @Nullable String impressionId,
                                  @Nullable String advertiserDomain,
                                  @Nullable String creativeId,
                                  @Nullable String campaignId) {
        // The currency is not read from the network result; every instance reports USD.
        this.currency = "USD";
        this.netPayout = netPayout;
        this.priceAccuracy = priceAccuracy;
        this.demandSource = demandSource;
        this.renderingSdk = renderingSdk;
        this.renderingSdkVersion = renderingSdkVersion;
        this.networkInstanceId = networkInstanceId;
        this.placementType = placementType;
        this.countryCode = countryCode;
        this.impressionId = impressionId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
    }

    @NonNull
    @Override
    public final PriceAccuracy getPriceAccuracy() {
        return priceAccuracy;
    }

    @Override
    public final double getNetPayout() {
        return netPayout;
    }

    @NonNull
    @Override
    public final String getCurrency() {
        return currency;
    }

    @Nullable
    @Override
    public final String getDemandSource() {
        return demandSource;
    }

    @Nullable
    @Override
    public final String getRenderingSdk() {
        return renderingSdk;
    }

    @Override
    public final String getRenderingSdkVersion() {
        return renderingSdkVersion;
    }

    @Nullable
    @Override
    public final String getNetworkInstanceId() {
        return networkInstanceId;
    }

    @NonNull
    @Override
    public final PlacementType getPlacementType() {
        return placementType;
    }

    @Nullable
    @Override
    public final String getCountryCode() {
        return countryCode;
    }

    @Nullable
    @Override
    public final String getImpressionId() {
        return impressionId;
    }

    @Nullable
    @Override
    public final String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    @Override
    public final String getCreativeId() {
        return creativeId;
    }

    @Nullable
    @Override
    public final String getCampaignId() {
        return campaignId;
    }

    @NonNull
    public static ImpressionData create(
            @NonNull NetworkResult networkResult
    ) {
        // Passes the network's pricing value; a value of exactly zero still becomes UNDISCLOSED in
        // build.
        return build(networkResult, networkResult.getPricingValue());
    }

    @NonNull
    public static ImpressionData createUndisclosed(
            @NonNull NetworkResult networkResult
    ) {
        // A zero payout hides the price, and build turns it into UNDISCLOSED accuracy.
        return build(networkResult, 0d);
    }

    @NonNull
    private static ImpressionData build(
            @NonNull NetworkResult networkResult,
            double netPayout
    ) {
        NetworkModel networkModel = networkResult.getDisplayOptions().networkModel;

        // Zero payout takes precedence over model type: 0.0 gives UNDISCLOSED for any model, 1.25
        // with a TRADITIONAL model gives PREDICTED, and 1.25 with any other model type gives
        // PROGRAMMATIC.
        PriceAccuracy priceAccuracy = netPayout == 0d
                ? PriceAccuracy.UNDISCLOSED
                : networkModel.modelType == NetworkModel.ModelType.TRADITIONAL
                ? PriceAccuracy.PREDICTED
                : PriceAccuracy.PROGRAMMATIC;

        String demandSource = networkResult.getDemandSource();

        // The rendering SDK name and version come from the adapter's marketing name and version,
        // not from the network model.
        String renderingNetwork = networkResult.getNetworkAdapter().getMarketingName();

        // Only TRADITIONAL and PROGRAMMATIC models expose their instance ID; any other model type
        // reports null.
        String renderingNetworkInstanceId =
                networkModel.modelType == NetworkModel.ModelType.TRADITIONAL
                        || networkModel.modelType == NetworkModel.ModelType.PROGRAMMATIC
                        ? networkModel.instanceId
                        : null;

        String renderingNetworkVersion =
                networkResult.getNetworkAdapter().getMarketingVersion();

        PlacementType placementType = networkResult
                .getDisplayOptions()
                .getAdType()
                .getPlacementType();

        // Reads the country code through the application context held by MediationManager.
        String alpha2CountryCode = DipUtils.getCountryCode(
                MediationManager.getInstance().contextRef.getApp()
        );

        // TextUtils.isEmpty treats null and empty alike, and both map to null; otherwise the code
        // is upper-cased with Locale.US, so "de" becomes "DE" whatever the device locale.
        String countryCode = TextUtils.isEmpty(alpha2CountryCode)
                ? null
                : alpha2CountryCode.toUpperCase(Locale.US);

        // Impression, advertiser, creative and campaign identifiers pass through from the network
        // result unchanged.
        String impressionId = networkResult.getImpressionId();

        String advertiserDomain = networkResult.getAdvertiserDomain();
        String creativeId = networkResult.getCreativeId();
        String campaignId = networkResult.getCampaignId();

        // The argument order must match the constructor: rendering SDK name, then its version,
        // then the instance ID.
        return new NetworkImpressionData(
                netPayout,
                priceAccuracy,
                demandSource,
                renderingNetwork,
                renderingNetworkVersion,
                renderingNetworkInstanceId,
                placementType,
                countryCode,
                impressionId,
                advertiserDomain, creativeId, campaignId
        );
    }
}
