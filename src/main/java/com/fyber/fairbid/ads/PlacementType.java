package com.fyber.fairbid.ads;

/**
 * The kind of placement an ad is shown in, as the publisher sees it.
 */
public enum PlacementType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    /**
     * For a placement whose kind is none of the above.
     */
    UNKNOWN
}
