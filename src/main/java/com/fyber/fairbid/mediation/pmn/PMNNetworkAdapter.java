package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * An adapter for a network that can bid in the exchange's auction (programmatic mediation).
 */
public abstract class PMNNetworkAdapter extends NetworkAdapter {

    /**
     * The network's programmatic info for this model and ad type, or null when it cannot bid.
     */
    @Nullable
    public abstract PMNNetworkInfo getPmnInfo(NetworkModel networkModel, Constants.AdType adType);
}
