/*
 * Drives MediationManager.requestPlacement against a new local ExchangeServer for each test, with
 * a SampleNetworkAdapter registered as "sample". request() clears SdkEvent.SENT, loads a config
 * that holds only the given placement with a 0.5 bid floor, and waits at most 5 seconds. failure()
 * returns the cause of the failed future, and event() polls SENT for an event type. The tests
 * cover marketplace and PMN fills, a TMN fill beating a lower PMN bid, failures with their events,
 * the exchange request body, and reporter maps.
 */
package com.fyber.fairbid.mediation;

import static org.junit.Assert.*;

import com.fyber.exchange.ExchangeServer;
import com.fyber.fairbid.adapters.SampleNetworkAdapter;
import com.fyber.fairbid.auction.AuctionResponseHandler.NoFillException;
import com.fyber.fairbid.auction.UserRequestParams;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.reporting.AuctionReporter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementFill;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.events.SdkEvent;
import com.fyber.inneractive.sdk.response.ResponseData;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.*;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationManagerTest {
    static final String MP = Network.FYBERMARKETPLACE.getCanonicalName();
    static final int VAST = ReturnedAdType.RETURNED_ADTYPE_VAST.value;
    ExchangeServer exchange;
    MediationManager manager;
    Placement placement;

    @Before
    public void setUp() throws Exception {
        exchange = ExchangeServer.start();
        System.setProperty("fairbid.exchange.endpoint", exchange.url());
        manager = MediationManager.create(RuntimeEnvironment.getApplication());
        manager.adapterPool.register(new SampleNetworkAdapter("sample", "7"));
    }

    @After
    public void tearDown() throws Exception {
        exchange.stop();
        System.clearProperty("fairbid.exchange.endpoint");
    }

    /**
     * Instance data gets the ecpm and "app-<instance>", and the placement id is
     * "<network>-<instance>"; for example, model("sample", 3, PMN, 1) gives "sample-3" and
     * "app-3".
     */
    static NetworkModel model(String network, int instance, int type, double ecpm) {
        Map<String, Object> data = new HashMap<>();
        data.put("ecpm", ecpm);
        data.put("app_id", "app-" + instance);
        return new NetworkModel(network, instance, type, 5, network + "-" + instance, Collections.emptyList(), data, ecpm);
    }

    /**
     * Each call replaces the whole config and sets `placement`, which userParamsAndReporterMaps
     * reads; get throws ExecutionException on failure and TimeoutException after 5 seconds.
     */
    NetworkResult request(int id, int timeoutMs, NetworkModel... models) throws Exception {
        SdkEvent.SENT.clear();
        placement = new Placement(id, "placement" + id, Constants.AdType.INTERSTITIAL, timeoutMs);
        manager.onConfigLoaded(new MediationConfig(5, "http://unused.invalid", Collections.singletonMap("bid_floor", 0.5))
                .addPlacement(placement, Arrays.asList(models)));
        return manager.requestPlacement(new MediationRequest(id)).get(5, TimeUnit.SECONDS);
    }

    Throwable failure(int id, int timeoutMs) throws Exception {
        return failure(id, timeoutMs, model(MP, -1, NetworkModel.Type.MARKETPLACE, 0));
    }

    /**
     * Throws AssertionError if the request succeeds, so callers always receive a cause.
     */
    Throwable failure(int id, int timeoutMs, NetworkModel... models) throws Exception {
        try {
            request(id, timeoutMs, models);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("request succeeded");
    }

    /** Events are sent right after the future completes, so wait a little for them. */
    static SdkEvent event(EventType type) throws InterruptedException {
        // Up to 100 scans 20 ms apart, about 2 seconds, each under SENT's lock; returns the first
        // event of that type, or null.
        for (int i = 0; i < 100; i++) {
            synchronized (SdkEvent.SENT) {
                for (SdkEvent e : SdkEvent.SENT) if (e.type == type) return e;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void marketplaceBidFillsThroughMarketplaceAdapter() throws Exception {
        exchange.addMarketplaceBid(2.5, VAST, "<VAST version=\"3.0\"/>", "dsp", "ads.example", "cr1", "cp1");
        NetworkResult r = request(1, 3000, model(MP, -1, NetworkModel.Type.MARKETPLACE, 0));
        assertTrue(r.fetchResult.success);
        assertEquals(MP, r.getNetworkAdapter().getCanonicalName());
        assertEquals(2.5, r.getPricingValue(), 0);
        assertEquals(Arrays.asList("dsp", "ads.example", "cr1", "cp1"),
                Arrays.asList(r.getDemandSource(), r.getAdvertiserDomain(), r.getCreativeId(), r.getCampaignId()));
        assertNotNull(r.getImpressionId());
        // The fetched ad is the exchange's ResponseData, and its markup is the bid's VAST string
        // unchanged.
        assertEquals("<VAST version=\"3.0\"/>", ((ResponseData) r.getNetworkAdapter().getFetchedAd(r.getDisplayOptions())).markup);
    }

    @Test
    public void pmnBidFetchesThroughPmnAdapterAndTmnHandsBackWaterfallResult() throws Exception {
        exchange.addPmnBid("sample", 3.0, "<pmn ad>");
        NetworkResult pmn = request(2, 3000, model("sample", 3, NetworkModel.Type.PMN, 1));
        assertTrue(pmn.fetchResult.success);
        assertEquals("Sample sample bidder", pmn.getDemandSource());
        assertEquals("<pmn ad>", pmn.getNetworkAdapter().getFetchedAd(pmn.getDisplayOptions()));

        // the waterfall's fill (instance 7 at 4.0) beats the PMN bid: TMN
        NetworkResult tmn = request(3, 3000, model("sample", 7, NetworkModel.Type.TMN, 4), model("sample", 3, NetworkModel.Type.PMN, 1));
        assertEquals("7", tmn.getNetwork().instanceId);
        // Both tracking URLs end with the impression id as their session parameter.
        assertTrue(tmn.trackingUrls.impressionUrl.endsWith("/impression?session=" + tmn.getImpressionId()));
        assertTrue(tmn.trackingUrls.clickUrl.endsWith("/click?session=" + tmn.getImpressionId()));
    }

    @Test
    public void failuresFailTheFutureAndReportTheirEvents() throws Exception {
        // the request's own ExecutionException, with the handler's exception as cause
        assertTrue(failure(10, 3000).getCause() instanceof NoFillException); // 204
        // An empty 204 answer is expected to report a parsing-failed event as well.
        assertNotNull(event(EventType.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED));
        exchange.addMarketplaceBid(0.1, VAST, "<VAST/>", "dsp", "d", "c", "c");
        // 0.1 is below the 0.5 floor.
        assertTrue(failure(11, 3000).getCause() instanceof NoFillException); // {}: under the floor

        exchange.failWith(503);
        failure(12, 3000);
        assertEquals(503, event(EventType.FAIRBID_AUCTION_SERVER_ERROR).attributes.get("status_code"));
        // Zero turns the forced error off, so later requests get normal answers.
        exchange.failWith(0);

        exchange.addMarketplaceBid(1, VAST, null, "dsp", "d", "c", "c");
        // A bid without markup fails with this message and reports a parse event whose message is
        // "parse".
        assertEquals("Missing 'markup' key from the response", failure(13, 3000).getMessage());
        assertEquals("parse", event(EventType.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED).attributes.get("message"));

        exchange.delay(1000);
        // The 1000 ms server delay exceeds the 300 ms placement timeout, and the TimeoutException
        // comes through without another wrapper.
        assertTrue(failure(14, 300) instanceof TimeoutException);
        assertEquals(14, event(EventType.FAIRBID_AUCTION_TIMEOUT).attributes.get("placement_id"));
        exchange.delay(0);

        exchange.addMarketplaceBid(2, VAST, "<VAST/>", "dsp", "d", "c", "c");
        request(15, 3000, model(MP, -1, NetworkModel.Type.MARKETPLACE, 0));
        assertNull(event(EventType.FAIRBID_AUCTION_FILL_DISCARDED));
        // request clears SENT, so this event comes only from the second request for placement 15;
        // that request is expected to discard the earlier fill.
        request(15, 3000, model(MP, -1, NetworkModel.Type.MARKETPLACE, 0));
        assertEquals(MP, event(EventType.FAIRBID_AUCTION_FILL_DISCARDED).attributes.get("discarded_network_name"));
    }

    @Test
    public void unknownAdTypeOrNoMarketplaceModelFails() throws Exception {
        exchange.addMarketplaceBid(1, 99, "<x/>", "dsp", "d", "c", "c");
        assertEquals("There was an error retrieving the ad type from the response", failure(16, 3000).getMessage());
        exchange.addMarketplaceBid(2, VAST, "<VAST/>", "dsp", "d", "c", "c");
        // no marketplace model in the waterfall
        assertEquals("Exchange adapter is missing", failure(17, 3000, model("sample", 3, NetworkModel.Type.PMN, 1)).getMessage());
    }

    @Test
    public void exchangeReceivesTheRequestSections() throws Exception {
        request(4, 3000, model("sample", 7, NetworkModel.Type.TMN, 4), model("sample", 3, NetworkModel.Type.PMN, 1));
        // The exchange is new for each test, so index 0 is this request's body.
        JSONObject req = exchange.requests.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), req.getJSONObject("client_params").getString("bundle_id"));
        assertEquals("[3,5]", req.getJSONObject("sdk_params").getJSONArray("api").toString());
        assertTrue(req.getJSONObject("device_params").getInt("width") > 0);
        assertTrue(req.has("location_params"));
        assertEquals(7, req.getJSONObject("request_params").getInt("supported_types_bitwise"));
        assertEquals("{\"placement_id\":4,\"unit_id\":5}", req.getJSONObject("unit_params").toString());
        JSONObject auction = req.getJSONObject("mediation_auction_data");
        JSONObject bid = auction.getJSONArray("mediation_bids").getJSONObject(0);
        // The TMN instance 7 fill is rank 1 and the winner, with ecpm 4.0 copied from its instance
        // data.
        assertEquals("fill/true/1/sample-7/4.0", bid.getString("request_outcome") + "/" + bid.getBoolean("winner") + "/"
                + bid.getInt("rank") + "/" + bid.getString("placement_id") + "/" + bid.getJSONObject("instance_data").getDouble("ecpm"));
        JSONObject pmn = auction.getJSONArray("pmn_bids").getJSONObject(0);
        assertEquals(1, auction.getJSONArray("pmn_bids").length());
        assertEquals("sample/app-3/sample-3", pmn.getString("pmn_id") + "/" + pmn.getString("pmn_app_id") + "/" + pmn.getString("pmn_placement"));
        // The floor comes from the config's bid_floor entry.
        assertEquals(0.5, auction.getJSONObject("exchange_data").getDouble("bid_floor"), 0);
    }

    @Test
    public void userParamsAndReporterMaps() throws Exception {
        JSONObject user = UserRequestParams.create().toJson();
        assertEquals("android", user.getString("platform"));
        assertEquals(UserInfo.getUserId(), user.getString("user_id"));

        AuctionReporter reporter = AuctionReporter.getInstance();
        // TreeMap sorts the keys so the string comparison doesn't depend on the map's order.
        assertEquals("{placement_id=4, refresh_interval=30}", new TreeMap<>(reporter.createPlacementParams(4, 30)).toString());
        exchange.addMarketplaceBid(2.5, VAST, "<VAST/>", "dsp", "d", "c", "c");
        NetworkResult result = request(5, 3000, model(MP, -1, NetworkModel.Type.MARKETPLACE, 0));
        // Latency 120 and age 7 appear as "latency" and "age", next to demand-source fields taken
        // from the fill.
        Map<String, Object> params = reporter.createEventParams(new PlacementFill(placement, result), 120, 7);
        assertEquals("{age=7, demand_source=fyber_marketplace_bidder, demand_source_version="
                + result.getNetworkAdapter().getMarketingVersion() + ", instance_id=-1, latency=120, placement_id=5}",
                new TreeMap<>(params).toString());
        // The sent event is expected to carry exactly these params as its attributes.
        AuctionReporter.sendEvent(EventType.FAIRBID_AUCTION_FILL_DISCARDED, params, null);
        assertEquals(params, event(EventType.FAIRBID_AUCTION_FILL_DISCARDED).attributes);
    }
}
