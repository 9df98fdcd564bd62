// Stand-in for a third-party ad network's adapter (programmatic mediation capable). It fills or not
// from what it is asked: a programmatic fetch fills with the markup the exchange sent, a waterfall
// fetch fills when the network holds demand for the asked instance.
package com.fyber.fairbid.adapters;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class SampleNetworkAdapter extends PMNNetworkAdapter {
    private final String name;
    private final Set<String> instancesWithDemand;

    /**
     * @param instancesWithDemand instance ids a waterfall fetch fills
     */
    public SampleNetworkAdapter(String name, String... instancesWithDemand) {
        this.name = name;
        this.instancesWithDemand = new HashSet<>(Arrays.asList(instancesWithDemand));
    }

    @Override
    public String getCanonicalName() {
        return name;
    }

    @Override
    public String getMarketingName() {
        return "Sample " + name;
    }

    @Override
    public String getMarketingVersion() {
        return "1.0.0";
    }

    /**
     * The ad is the markup it was given or a placeholder for a waterfall fill.
     */
    @Override
    protected Object loadAd(@NonNull FetchOptions fetchOptions) {
        if (fetchOptions.programmaticRequest != null) {
            final String markup = fetchOptions.programmaticRequest.markup;
            return TextUtils.isEmpty(markup) ? null : markup;
        }
        return instancesWithDemand.contains(fetchOptions.networkInstanceId) ? "<ad of " + name + ">" : null;
    }

    /**
     * Only programmatic models bid; the app id comes from the model's instance data ("app_id").
     */
    @Override
    public PMNNetworkInfo getPmnInfo(NetworkModel networkModel, Constants.AdType adType) {
        if (networkModel.type != NetworkModel.Type.PMN) {
            return null;
        }
        final Object appId = networkModel.instanceData.get("app_id");
        return new PMNNetworkInfo(name + "-" + networkModel.instanceId, name,
                appId != null ? appId.toString() : null, networkModel.placementId,
                UUID.randomUUID().toString());
    }
}
