/*
 * Checks auction rules without a network. outcome() feeds an AuctionResponseHandler one callback
 * and returns the cause its future fails with. parseAdType is checked on header maps. auctionData
 * builds the mediation_auction_data section of ExchangeRequestParams from a hand-built waterfall
 * and PMN infos, and summary() flattens its arrays into strings so that one assertion can compare
 * them.
 */
package com.fyber.fairbid.auction;

import static org.junit.Assert.*;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.http.HeaderUtils;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.DisplayResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.WaterfallResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.*;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuctionRulesTest {

    /**
     * Sets a JSON Content-Type response header before the callback and blocks on get, so a
     * callback that never completes the future would hang the test. Returns null on success,
     * otherwise the ExecutionException's cause; for example, onSuccess(204, ...) gives a
     * NoFillException.
     */
    static Throwable outcome(Consumer<AuctionResponseHandler> call) throws InterruptedException {
        SettableFuture<AuctionResponse> future = SettableFuture.create();
        AuctionResponseHandler handler = new AuctionResponseHandler(future);
        handler.responseHeaders = new Header[]{new BasicHeader("Content-Type", "application/json; charset=utf-8")};
        call.accept(handler);
        try {
            future.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    public void responseHandlerMapsStatuses() throws Exception {
        // A 200 with a non-empty body succeeds; an empty object, a 204 and a 404 all count as no
        // fill.
        assertNull(outcome(h -> h.onSuccess(200, null, new JSONObject(Collections.singletonMap("ad", 1)))));
        assertTrue(outcome(h -> h.onSuccess(200, null, new JSONObject())) instanceof AuctionResponseHandler.NoFillException);
        assertTrue(outcome(h -> h.onSuccess(204, null, null)) instanceof AuctionResponseHandler.NoFillException);
        assertTrue(outcome(h -> h.onFailure(404, null, null, new IOException("x"))) instanceof AuctionResponseHandler.NoFillException);
        // A 400 maps to ErrorResponseException, whose message comes from the body's "error" field.
        Throwable bad = outcome(h -> h.onFailure(400, null, "{\"error\":\"bad unit\"}".getBytes(), new IOException("x")));
        assertTrue(bad instanceof AuctionResponseHandler.ErrorResponseException);
        assertEquals("bad unit", bad.getMessage());
        // 500 and above, and 3xx, are server errors
        assertTrue(outcome(h -> h.onFailure(500, null, "{}".getBytes(), new IOException("x"))) instanceof AuctionResponseHandler.ServerErrorException);
        assertTrue(outcome(h -> h.onFailure(302, null, null, new IOException("x"))) instanceof AuctionResponseHandler.ServerErrorException);
        IOException failed = new IOException("Request failed", new SocketTimeoutException());
        // With status 0, the IOException that was passed in is itself the failure, with no
        // wrapping.
        assertSame(failed, outcome(h -> h.onFailure(0, null, null, failed)));

        SettableFuture<AuctionResponse> future = SettableFuture.create();
        AuctionResponseHandler handler = new AuctionResponseHandler(future);
        JSONException parse = new JSONException("not json");
        // A parse error is kept in lastThrowable and also completes the future.
        handler.onError(200, parse);
        assertSame(parse, handler.lastThrowable);
        assertTrue(future.isDone());
    }

    @Test
    public void adTypeHeaderIsReadAsNumber() {
        // The header must be all digits: "8" gives 8, while "8a", an empty value and a null header
        // array all give 0.
        assertEquals(8, AuctionBid.parseAdType(HeaderUtils.toMap(new Header[]{new BasicHeader("X-Ad-Returned-Type", "8")})));
        assertEquals(0, AuctionBid.parseAdType(HeaderUtils.toMap(new Header[]{new BasicHeader("X-Ad-Returned-Type", "8a")})));
        assertEquals(0, AuctionBid.parseAdType(HeaderUtils.toMap(new Header[]{new BasicHeader("X-Ad-Returned-Type", "")})));
        assertEquals(0, AuctionBid.parseAdType(HeaderUtils.toMap(null)));
    }

    /**
     * Instance data holds the network name under "key", so tests can check that instance_data is
     * copied into the request.
     */
    static NetworkModel model(String network, String placementId) {
        return new NetworkModel(network, 1, NetworkModel.Type.PMN, 5, placementId, Collections.emptyList(),
                Collections.singletonMap("key", network), 1);
    }

    /**
     * The display options carry a model whose placement id is "<network>-pl", for example "a-pl".
     */
    static NetworkResult result(String network, FetchResult fetchResult) {
        DisplayOptions.Builder options = DisplayOptions.builder(Constants.AdType.BANNER);
        options.networkModel = model(network, network + "-pl");
        return new NetworkResult.Builder(new DisplayResult(null, null, options.build()), fetchResult).build();
    }

    static JSONObject auctionData(WaterfallResult waterfall, List<NetworkModel> models, List<PMNNetworkInfo> infos) throws JSONException {
        MediationManager.create(RuntimeEnvironment.getApplication());
        PlacementRequest request = new PlacementRequest(new Placement(1, "p", Constants.AdType.BANNER, 1000), models,
                null, null, null, Collections.emptyMap());
        return new ExchangeRequestParams().addMediationAuctionData(waterfall, request, infos).toJson()
                .getJSONObject("mediation_auction_data");
    }

    /**
     * Per object, each key's value is taken with opt (a missing key prints "null") followed by a
     * space, and '|' closes the object; for example, "no_fill 1 null a-pl |".
     */
    static String summary(JSONArray array, String... keys) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            for (String key : keys) out.append(array.getJSONObject(i).opt(key)).append(' ');
            out.append('|');
        }
        return out.toString();
    }

    @Test
    public void mediationBidsKeepRanksOfKnownOutcomes() throws JSONException {
        WaterfallResult waterfall = new WaterfallResult();
        // Rank is the position in the waterfall: b (UNKNOWN) is left out, so the ranks read 1, 3,
        // 4, 5. Only the winner e has "winner", so the others print null.
        waterfall.results.add(result("a", new FetchResult(RequestFailure.NO_FILL, "")));
        waterfall.results.add(result("b", new FetchResult(RequestFailure.UNKNOWN, "")));
        waterfall.results.add(result("c", new FetchResult(RequestFailure.TIMEOUT, "")));
        waterfall.results.add(result("d", new FetchResult(RequestFailure.CAPPED, "")));
        waterfall.results.add(waterfall.winner = result("e", new FetchResult()));
        JSONArray bids = auctionData(waterfall, Collections.emptyList(), Collections.emptyList()).getJSONArray("mediation_bids");
        assertEquals("no_fill 1 null a-pl |timeout 3 null c-pl |capped 4 null d-pl |fill 5 true e-pl |",
                summary(bids, "request_outcome", "rank", "winner", "placement_id"));
        assertEquals("e", bids.getJSONObject(3).getJSONObject("instance_data").getString("key"));
    }

    @Test
    public void pmnBidsSkipIncompleteNetworks() throws JSONException {
        List<NetworkModel> models = Arrays.asList(model("n1", "p1"), model("n2", "p2"), model("n3", "p3"), model("n4", "p4"));
        // n2 (empty app id) and n3 (placement "other" instead of its model's "p3") are left out,
        // while n4 stays with a null session.
        List<PMNNetworkInfo> infos = Arrays.asList(new PMNNetworkInfo("1", "n1", "app1", "p1", "s1"),
                new PMNNetworkInfo("2", "n2", "", "p2", "s2"), new PMNNetworkInfo("4", "n4", "app4", "p4", null),
                new PMNNetworkInfo("3", "n3", "app3", "other", "s3"));
        JSONArray bids = auctionData(new WaterfallResult(), models, infos).getJSONArray("pmn_bids");
        assertEquals("n1 app1 p1 s1 |n4 app4 p4 null |", summary(bids, "pmn_id", "pmn_app_id", "pmn_placement", "pmn_session"));
        assertEquals("n1", bids.getJSONObject(0).getJSONObject("instance_data").getString("key"));
    }
}
