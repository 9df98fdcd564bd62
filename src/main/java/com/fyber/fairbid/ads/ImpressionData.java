package com.fyber.fairbid.ads;

/**
 * What is known about a shown ad: its payout, who rendered it and where it was shown.
 */
public interface ImpressionData {

  /**
   * How the payout was obtained: not disclosed, predicted from past data, or from a bid.
   */
  enum PriceAccuracy {
    UNDISCLOSED, PREDICTED, PROGRAMMATIC
  }

  PriceAccuracy getPriceAccuracy();

  /**
   * The payout for this impression, in the currency from getCurrency; getPriceAccuracy tells how
   * it was obtained.
   */
  double getNetPayout();

  String getCurrency();

  String getDemandSource();

  String getRenderingSdk();

  String getNetworkInstanceId();

  String getRenderingSdkVersion();

  PlacementType getPlacementType();

  String getCountryCode();

  String getImpressionId();

  String getAdvertiserDomain();

  String getCreativeId();

  String getCampaignId();
}
