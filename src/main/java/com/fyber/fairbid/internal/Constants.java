/*
 * Pairs each internal ad type with the public placement type of the same name, so code holding an
 * AdType can report its PlacementType through getPlacementType.
 */
package com.fyber.fairbid.internal;

import com.fyber.fairbid.ads.PlacementType;

public final class Constants {

    private Constants() {
    }

    public enum AdType {
        BANNER(PlacementType.BANNER),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED),
        UNKNOWN(PlacementType.UNKNOWN);

        private final PlacementType placementType;

        AdType(PlacementType placementType) {
            this.placementType = placementType;
        }

        public final PlacementType getPlacementType() {
            return placementType;
        }
    }
}
