/*
 * Requests three placements in turn from one manager against a local ExchangeServer. The server
 * holds a 2.5 VAST marketplace bid and a 3.0 PMN bid for "sample", which a registered
 * SampleNetworkAdapter serves. Placement 1 (interstitial) uses the marketplace alone, 2 (rewarded)
 * the marketplace and PMN, and 3 (banner) puts a TMN instance 7 at 4.0 ahead of both. Each request
 * waits up to 5 seconds, and the SDK events collected in SdkEvent.SENT are printed at the end.
 */
package com.fyber.fairbid.mediation;

import com.fyber.exchange.ExchangeServer;
import com.fyber.fairbid.adapters.SampleNetworkAdapter;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.inneractive.sdk.events.SdkEvent;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: the app asks for three placements; the exchange stand-in holds a marketplace bid and a
 * PMN bid. Prints each result and what the exchange received and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionExample {

    @Test
    public void run() throws Exception {
        ExchangeServer exchange = ExchangeServer.start()
                .addMarketplaceBid(2.5, ReturnedAdType.RETURNED_ADTYPE_VAST.value, "<VAST version=\"3.0\"/>",
                        "dsp", "ads.example", "creative-1", "campaign-1")
                .addPmnBid("sample", 3.0, "<sample ad/>");
        // Set before the manager is created, so every request goes to the local server.
        System.setProperty("fairbid.exchange.endpoint", exchange.url());
        MediationManager manager = MediationManager.create(RuntimeEnvironment.getApplication());
        // Registered under "sample", the network name that the PMN and TMN models below use.
        manager.adapterPool.register(new SampleNetworkAdapter("sample", "7"));

        NetworkModel marketplace = MediationManagerTest.model(Network.FYBERMARKETPLACE.getCanonicalName(), -1, NetworkModel.Type.MARKETPLACE, 0);
        NetworkModel pmn = MediationManagerTest.model("sample", 3, NetworkModel.Type.PMN, 1);
        NetworkModel tmn = MediationManagerTest.model("sample", 7, NetworkModel.Type.TMN, 4);
        // The 0.5 bid floor is below both bids, so neither is discarded for price.
        manager.onConfigLoaded(new MediationConfig(5, "http://unused.invalid", Collections.singletonMap("bid_floor", 0.5))
                .addPlacement(new Placement(1, "marketplace", Constants.AdType.INTERSTITIAL, 3000), Arrays.asList(marketplace))
                .addPlacement(new Placement(2, "programmatic", Constants.AdType.REWARDED, 3000), Arrays.asList(marketplace, pmn))
                .addPlacement(new Placement(3, "waterfall", Constants.AdType.BANNER, 3000), Arrays.asList(tmn, marketplace, pmn)));

        for (int id = 1; id <= 3; id++) {
            NetworkResult r = manager.requestPlacement(new MediationRequest(id)).get(5, TimeUnit.SECONDS);
            System.out.println("placement " + id + ": " + r.getNetworkAdapter().getCanonicalName() + " instance "
                    + r.getNetwork().instanceId + " success=" + r.fetchResult.success + " price=" + r.getPricingValue()
                    + " demand=" + r.getDemandSource() + " impression=" + r.getImpressionId()
                    + " ad=" + r.getNetworkAdapter().getFetchedAd(r.getDisplayOptions()));
            // Relies on one exchange request per placement, in request order, so request id - 1
            // belongs to placement id.
            System.out.println("  exchange received: " + exchange.requests.get(id - 1).getJSONObject("mediation_auction_data"));
        }
        System.out.println("events: " + SdkEvent.SENT);
        exchange.stop();
    }
}
