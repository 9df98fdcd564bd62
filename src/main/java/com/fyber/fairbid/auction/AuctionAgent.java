/*
 * Runs one auction for a placement request and turns its outcome into a single NetworkResult.
 * requestAuction gathers PMN info from the waterfall's adapters, posts the exchange request, and
 * blocks until a response arrives or the placement's remaining time runs out. It then parses the
 * response into an AuctionBid and validates it by bid type. A TMN bid completes resultFuture
 * straight from the local fill. Marketplace and PMN bids start a timed fetch on the matching
 * adapter through startNetworkRequest, and setAuctionResult completes resultFuture when that fetch
 * settles. resultFuture is also failed from outside by AuctionTimeoutListener, so startTime must
 * be set before requestAuction because the wait deadline is computed from it.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.FutureTimeouts;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.common.net.APIClient;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.JsonUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.marketplace.ExchangeRequest;
import com.fyber.fairbid.mediation.AuctionPayload;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.DisplayResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PmnResponseData;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.pmn.PmnTracker;
import com.fyber.fairbid.mediation.reporting.AuctionReporter;
import com.fyber.fairbid.sdk.ads.MarketplaceListener;
import com.fyber.fairbid.sdk.ads.ProgrammaticRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.PlacementResponse;
import com.fyber.inneractive.sdk.response.ReturnedAdType;
import com.fyber.inneractive.sdk.events.AdResponseHeader;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.events.SdkEvent;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agent for a single auction: it owns one resultFuture, and every outcome path in requestAuction,
 * waitForAdapterStart and setAuctionResult writes into that future.
 */
public final class AuctionAgent {
    public final AuctionLogger logger;
    final PlacementRequest placementRequest;
    public final ScheduledExecutorService scheduler;
    public Placement placement;
    /**
     * Epoch milliseconds that the auction deadline is measured from. getRemainingTimeMs adds the
     * placement's timeout to it and compares the sum with System.currentTimeMillis, so it has to
     * be set before requestAuction waits on the exchange.
     */
    public long startTime;
    /**
     * The auction's only outcome, completed with a NetworkResult or an exception. Timeout reports
     * in this class and in AuctionTimeoutListener depend on the boolean that setException returns,
     * so a future that is already settled produces no report.
     */
    public SettableFuture<NetworkResult> resultFuture = SettableFuture.create();

    private final AdapterPool adapterPool;
    /**
     * Handed to PausableRunnable together with scheduler whenever a network fetch is started.
     */
    private final PauseSignal pauseSignal;
    private ContextReference contextReference;

    public AuctionAgent(@NonNull Placement placement,
                        PlacementRequest placementRequest, AdapterPool adapterPool, PauseSignal pauseSignal,
                        ScheduledExecutorService scheduler, ContextReference contextReference) {
        this.placement = placement;
        this.placementRequest = placementRequest;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.scheduler = scheduler;
        this.contextReference = contextReference;

        // The logger is built with both the request and this agent, so every log line below goes
        // through it.
        logger = new AuctionLogger(placementRequest, this);
        logger.log("new agent created " + placementRequest);
    }

    /**
     * Blocks the calling thread for up to getRemainingTimeMs while the exchange answers, then
     * completes resultFuture or hands it to a fetch that completes it later. Parsing problems that
     * throw JSONException are caught at the bottom and reported as "parse" failures.
     */
    public final void requestAuction(@NonNull PlacementResponse placementResponse) {
        logger.log("Requesting %s from Fyber Marketplace",
                placementRequest.placement.adType.toString().toLowerCase(Locale.ENGLISH)
        );

        // Only adapters that are PMNNetworkAdapter and return non-null info add to pmnInfoList.
        // Models whose adapter is absent from the pool are skipped silently, and other adapters
        // are only logged.
        List<PMNNetworkInfo> pmnInfoList = new ArrayList<>();
        final List<NetworkModel> networkModelPool = placementRequest.networkModels;
        for (final NetworkModel networkModel : networkModelPool) {
            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.networkName);
            if (networkAdapter != null) {
                if (networkAdapter instanceof PMNNetworkAdapter) {
                    final PMNNetworkInfo pmnInfo = ((PMNNetworkAdapter) networkAdapter).getPmnInfo(networkModel, placementRequest.placement.adType);
                    if (pmnInfo != null) {
                        pmnInfoList.add(pmnInfo);
                    }
                } else {
                    logger.log(
                            "NetworkModel[ " + networkModel.networkName + "] is defined" +
                                    " as PMN, but does not support it!");
                }
            }
        }

        // Get the auction endpoint if it was set through system properties
        final String exchangeEndpoint = System.getProperty("fairbid.exchange.endpoint");
        // The same params object is later passed into ExchangeRequest, so a marketplace fetch
        // carries the exact request that won the auction.
        final ExchangeRequestParams exchangeRequestParams = new ExchangeRequestParams()
                .addClientParams(contextReference)
                .addSdkParams()
                .addDeviceParams()
                .addLocationParams()
                .addRequestParams()
                .addUnitParams(placementRequest.placement.id, placementRequest.settings.appId)
                .addMediationAuctionData(placementResponse, placementRequest, pmnInfoList);
        // The system property wins only when it is non-empty; null or "" falls back to the
        // endpoint in the placement request.
        String endpoint = TextUtils.isEmpty(exchangeEndpoint) ?
                placementRequest.exchangeEndpoint : exchangeEndpoint;

        AuctionResponse auctionResponse = null;
        final SettableFuture<AuctionResponse> responseFuture = SettableFuture.create();
        // Besides completing responseFuture, the handler keeps statusCode and lastThrowable, which
        // the failure branches below read to classify the error.
        final AuctionResponseHandler auctionResponseHandler = new AuctionResponseHandler(responseFuture);
        logger.log("Performing http request - %s", endpoint);

        // The response comes back through auctionResponseHandler into responseFuture, which is
        // awaited next.
        APIClient.post(
                this.contextReference.getApp(),
                endpoint,
                exchangeRequestParams,
                auctionResponseHandler);

        try {
            // The wait is bounded by what is left of the placement timeout. For example, startTime
            // 1000, timeout 3000 and now 2500 allow 1500 ms.
            auctionResponse = responseFuture.get(getRemainingTimeMs(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On a timeout the response is first reported as a "tta" parsing failure. The auction
            // timeout itself is reported only when this call's setException succeeds.
            logger.log("Auction request timed out");
            AuctionReporter.reportAuctionParsingFailed(auctionResponseHandler, "tta");

            if (resultFuture.setException(e)) {
                AuctionReporter.reportAuctionTimeout(auctionResponseHandler, placementRequest.placement.id);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.log("Auction - exception performing the request %s", e.getLocalizedMessage());
            AuctionReporter.reportAuctionParsingFailed(auctionResponseHandler, "exception");

            // HTTP 204 marks a no-fill. It only adds an automation log line, and the auction still
            // fails with the exception below.
            boolean hasNoFill = auctionResponseHandler.statusCode == HttpURLConnection.HTTP_NO_CONTENT;
            if (hasNoFill) {
                String msg = "Auction finished with no fill for " +
                        placementResponse.placement.adType;
                Logger.automation(msg);
            }

            if (resultFuture.setException(e)) {
                // A SocketTimeoutException two causes deep counts as a timeout rather than a
                // server error.
                boolean isTtaError = e.getCause() != null && e.getCause().getCause() instanceof SocketTimeoutException;

                if (isTtaError) {
                    AuctionReporter.reportAuctionTimeout(auctionResponseHandler, placementRequest.placement.id);
                } else {
                    // Status 200–299 with no recorded throwable counts as a successful response,
                    // so for example a 204 sends no server-error event. Any other status sends
                    // FAIRBID_AUCTION_SERVER_ERROR with the placement id and status code.
                    boolean isSuccessfulResponse = auctionResponseHandler.statusCode >= 200
                            && auctionResponseHandler.statusCode < 300
                            && auctionResponseHandler.lastThrowable == null;
                    if (!isSuccessfulResponse) {
                        final int placementId = placementRequest.placement.id;
                        final PmnResponseData responseInfo = AuctionReporter.resultFromResponse(auctionResponseHandler);
                        final SdkEvent.Attributes auctionParams = new SdkEvent.Attributes();
                        auctionParams.put("placement_id", placementId);
                        auctionParams.put("status_code", auctionResponseHandler.statusCode);
                        AuctionReporter.AuctionEventSender.send(EventType.FAIRBID_AUCTION_SERVER_ERROR,
                                auctionParams, responseInfo);
                    }
                }
            }
        }

        if (auctionResponse != null) {
            try {
                logger.log("Request success - returned response - %s", auctionResponse.body.toString());
                final PmnResponseData auctionFallbackInfo =
                        AuctionReporter.fromHeaders(auctionResponse.headers, auctionResponse.body.toString());
                // The fallback check runs on every response before the bid is parsed. It only
                // reports a discarded fill when a marketplace or PMN ad is already ready.
                fallbackToWaterfall(auctionFallbackInfo);
                final JSONObject payloadData = auctionResponse.body;
                final Map<String, String> headers = auctionResponse.headers;

                // An unknown returned ad type with the value 14 marks a TMN fill
                final int adTypeValue = AuctionBid.parseAdType(headers);
                // The bid type is mapped as follows: RETURNED_ADTYPE_PMN gives PMN, any other
                // known ReturnedAdType gives MARKETPLACE, the raw value 14 gives TMN, and
                // everything else gives 0, which the status checks below reject.
                final ReturnedAdType parsedAdType = ReturnedAdType.fromValue(adTypeValue);
                final int bidType;
                if (parsedAdType != null) {
                    if (parsedAdType == ReturnedAdType.RETURNED_ADTYPE_PMN) {
                        bidType = NetworkModel.Type.PMN;
                    } else {
                        bidType = NetworkModel.Type.MARKETPLACE;
                    }
                } else if (adTypeValue == 14) {
                    bidType = NetworkModel.Type.TMN;
                } else {
                    bidType = 0;
                }

                final AuctionPayload trackingUrls;
                // Marketplace bids keep the default impression and click URLs and take only the
                // notification URL from the payload. All other types take every URL from the
                // payload.
                if (bidType == NetworkModel.Type.MARKETPLACE) {
                    final AuctionPayload defaultUrls = AuctionPayload.DEFAULT;
                    final String notificationUrl = AuctionPayload.fromJson(payloadData).notificationUrl;
                    trackingUrls = new AuctionPayload(defaultUrls.impressionUrl, defaultUrls.clickUrl, notificationUrl);
                } else {
                    trackingUrls = AuctionPayload.fromJson(payloadData);
                }

                final String impressionId = headers.get(AdResponseHeader.SESSION_ID.key);
                // A missing pricing_value yields 0.0 instead of failing the parse.
                final double pricingValue = JsonUtils.optJsonObject(payloadData, "auction").optDouble("pricing_value", 0.0);

                final AuctionBid auctionBid;
                // A TMN bid needs only the impression id, tracking URLs and price. markup, ad and
                // auction are not read for it.
                if (bidType == NetworkModel.Type.TMN) {
                    auctionBid = new AuctionBid(impressionId, NetworkModel.Type.TMN, trackingUrls, pricingValue);
                } else {
                    // hasAd checks only that the "ad" key is present, not what it contains.
                    final boolean hasAd = payloadData.has("ad");
                    final JSONObject auctionData = payloadData.optJSONObject("auction");
                    final JSONObject fallbackData = payloadData.optJSONObject("mediation_fallback");
                    final AuctionPayload fallbackTrackingUrls;
                    if (fallbackData != null) {
                        fallbackTrackingUrls = AuctionPayload.fromJson(fallbackData);
                    } else {
                        fallbackTrackingUrls = null;
                    }
                    // markup stays null when the key is absent. For non-TMN bids, the
                    // JSONException thrown further down then sends the response to the
                    // parse-failure catch.
                    final String markup = JsonUtils.optJsonObject(payloadData, "ad").optString("markup", null);
                    if (bidType == NetworkModel.Type.MARKETPLACE) {
                        final String advertiserDomain = headers.get(AdResponseHeader.AD_DOMAIN.key);
                        final String creativeId = headers.get(AdResponseHeader.CREATIVE_ID.key);
                        final String campaignId = headers.get(AdResponseHeader.CAMPAIGN_ID.key);
                        final String adNetwork = headers.get(AdResponseHeader.AD_NETWORK.key);
                        auctionBid = new AuctionBid(impressionId, NetworkModel.Type.MARKETPLACE, trackingUrls,
                                advertiserDomain, creativeId, campaignId, adNetwork, pricingValue, hasAd, auctionData,
                                parsedAdType, fallbackTrackingUrls, markup);
                    } else if (bidType == NetworkModel.Type.PMN) {
                        final JSONObject networkData = JsonUtils.optJsonObject(payloadData, "pmn");
                        auctionBid = new AuctionBid(impressionId, NetworkModel.Type.PMN, trackingUrls, networkData,
                                pricingValue, hasAd, auctionData, parsedAdType, fallbackTrackingUrls, markup);
                    } else {
                        // Bid type 0 builds AuctionBid with its no-argument constructor.
                        auctionBid = new AuctionBid();
                    }
                }

                // Validation order matters. Missing markup, or PMN without network data, throws
                // JSONException and is reported as "parse". Missing auction or ad data only
                // produces a failed Status, with no parse report. markup is checked first, so a
                // response missing both markup and auction reports the markup error.
                final AuctionBid.Status status;
                if (auctionBid.adType == 0) {
                    status = new AuctionBid.Status("There was an error retrieving the ad type from the response");
                } else if (auctionBid.adType == NetworkModel.Type.TMN) {
                    if (TextUtils.isEmpty(auctionBid.trackingUrls.impressionUrl)) {
                        status = new AuctionBid.Status("Missing tracking impression url");
                    } else if (TextUtils.isEmpty(auctionBid.trackingUrls.clickUrl)) {
                        status = new AuctionBid.Status("Missing tracking click url");
                    } else {
                        status = new AuctionBid.Status();
                    }
                } else {
                    if (auctionBid.markup == null) {
                        throw new JSONException("Missing 'markup' key from the response");
                    }
                    if (auctionBid.extras == null) {
                        status = new AuctionBid.Status("Missing 'auction' key from the response");
                    } else if (!auctionBid.hasAd) {
                        status = new AuctionBid.Status("Missing 'ad' key from the response");
                    } else {
                        if (auctionBid.adType == NetworkModel.Type.PMN && auctionBid.networkData == null) {
                            throw new JSONException("Missing 'pmn' key from the response");
                        }
                        status = new AuctionBid.Status();
                    }
                }

                // A failed status ends the auction here without starting any network request.
                if (!status.ok) {
                    resultFuture.setException(new Exception(status.message));
                    return;
                }

                // A TMN win is served from the local fill. Its tracking URLs and impression id are
                // written onto placementResponse before its localResult becomes the auction
                // result.
                if (auctionBid.adType == NetworkModel.Type.TMN) {
                    if (!placementResponse.isLocalFillAvailable()) {
                        resultFuture.setException(new Exception(
                                "Auction replied with a TMN fill but there is no local TMN fill"
                        ));
                        return;
                    }

                    placementResponse.applyPayload(auctionBid.trackingUrls);
                    placementResponse.applyImpressionId(auctionBid.impressionId);
                    Logger.automation("Auction finished with a TMN fill for " +
                            placementResponse.placement.adType);
                    resultFuture.set(placementResponse.localResult);
                    return;
                }

                // The mediation_fallback URLs and impression id are applied to placementResponse
                // only when that object was present in the payload.
                if (auctionBid.fallbackTrackingUrls != null) {
                    placementResponse.applyPayload(auctionBid.fallbackTrackingUrls);
                    placementResponse.applyImpressionId(auctionBid.impressionId);
                }

                final ReturnedAdType returnedAdType = auctionBid.returnedAdType;
                // Every returned type other than PMN, which here means the marketplace bids, takes
                // the exchange path.
                if (returnedAdType != ReturnedAdType.RETURNED_ADTYPE_PMN) {
                    ExchangeRequest exchangeRequest = new ExchangeRequest(
                            auctionBid.extras, auctionBid.ecpm, auctionBid.markup, returnedAdType,
                            auctionResponse.headers, exchangeRequestParams, endpoint);

                    // findNetworkModel matches the exchange's network name exactly and
                    // case-sensitively against the waterfall's models.
                    final NetworkModel model = findNetworkModel(exchangeRequest.networkName);
                    // Without the exchange's network in the waterfall there is no adapter to use.
                    final NetworkAdapter adapter = model == null ? null : adapterPool.getAdapter(model.networkName);

                    if (adapter != null) {
                        final FetchOptions.Builder fetchOptionsBuilder =
                                FetchOptions.builder(model.networkName, placementRequest.placement.adType);
                        fetchOptionsBuilder.networkInstanceId = model.displayName;
                        fetchOptionsBuilder.isTestAd = true;
                        fetchOptionsBuilder.exchangeRequest = exchangeRequest;
                        fetchOptionsBuilder.placementName = placementRequest.placement.name;
                        // Only the marketplace network's adapter gets a MarketplaceListener tied
                        // to the mediation request and this placementResponse.
                        if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                            fetchOptionsBuilder.marketplaceListener =
                                    new MarketplaceListener(placementRequest.mediationRequest, placementResponse);
                        }
                        final FetchOptions fetchOptions = fetchOptionsBuilder.build();

                        final DisplayOptions displayOptions = buildDisplayOptions(model);
                        logger.log("processExchangeResponse [" + displayOptions.getAdType() + "]");
                        startNetworkRequest(
                                adapter,
                                model,
                                fetchOptions,
                                displayOptions,
                                placementResponse,
                                auctionBid,
                                auctionBid.demandSource);
                    } else {
                        resultFuture.setException(new Exception("Exchange adapter is missing"));
                    }
                } else {
                    // networkData is known to be non-null here, because a PMN bid without it
                    // already threw above. getString still throws JSONException when pmn_id is
                    // missing.
                    try {
                        final ProgrammaticRequest programmaticRequest = new ProgrammaticRequest();
                        programmaticRequest.pmnId = auctionBid.networkData.getString("pmn_id");
                        programmaticRequest.markup = auctionBid.markup;
                        programmaticRequest.ecpm = auctionBid.ecpm;
                        // Placement id, request token and landing URL come from the response
                        // headers parsed by AuctionReporter.fromHeaders, not from the JSON body.
                        programmaticRequest.placementId = auctionFallbackInfo.placementId;
                        programmaticRequest.requestToken = auctionFallbackInfo.requestToken;
                        programmaticRequest.landingUrl = auctionFallbackInfo.landingUrl;

                        logger.log("processProgrammaticResponse called for : [" + programmaticRequest + "]");

                        final String pmnId = programmaticRequest.pmnId;
                        final NetworkAdapter programmaticAdapter = adapterPool.getAdapter(pmnId);

                        if (programmaticAdapter instanceof PMNNetworkAdapter) {
                            final PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) programmaticAdapter;
                            // The waterfall model is looked up by the adapter's canonical name,
                            // not by the pmn_id string used to fetch the adapter.
                            final NetworkModel model = findNetworkModel(pmnAdapter.getCanonicalName());

                            if (model != null) {
                                final PMNNetworkInfo pmnInfo = pmnAdapter.getPmnInfo(model, placementRequest.placement.adType);
                                // Missing PMN info is tracked as a fallback, but the fetch still
                                // goes ahead without a networkId.
                                if (pmnInfo != null) {
                                    programmaticRequest.networkId = pmnInfo.networkId;
                                } else {
                                    PmnTracker.trackFallback(auctionFallbackInfo,
                                            getNetworkName(auctionFallbackInfo.networkName),
                                            "Pmn Network info is null"
                                    );
                                }

                                final FetchOptions.Builder fetchOptionsBuilder = FetchOptions
                                        .builder(model.networkName, placementRequest.placement.adType);
                                fetchOptionsBuilder.networkInstanceId = model.displayName;
                                fetchOptionsBuilder.isTestAd = true;
                                fetchOptionsBuilder.programmaticRequest = programmaticRequest;
                                fetchOptionsBuilder.placementName = placementRequest.placement.name;
                                final FetchOptions fetchOptions = fetchOptionsBuilder.build();

                                final DisplayOptions.Builder displayOptionsBuilder =
                                        DisplayOptions.builder(placementRequest.placement.adType);
                                displayOptionsBuilder.placementName = placementRequest.placement.name;
                                displayOptionsBuilder.networkModel = model;
                                final DisplayOptions displayOptions = displayOptionsBuilder.build();

                                PmnTracker.trackProgrammatic(programmaticRequest, auctionFallbackInfo);
                                logger.log("processExchangeAdResponseProgrammatic success" +
                                        " for network: " + pmnId + " [" + displayOptions.getAdType() + "]");
                                // The demand source passed on is the adapter's marketing name
                                // followed by " bidder".
                                startNetworkRequest(
                                        programmaticAdapter,
                                        model,
                                        fetchOptions,
                                        displayOptions,
                                        placementResponse,
                                        auctionBid,
                                        programmaticAdapter.getMarketingName() + " bidder");
                            } else {
                                PmnTracker.trackFallback(auctionFallbackInfo,
                                        getNetworkName(auctionFallbackInfo.networkName),
                                        "Pmn Network model is null"
                                );
                                logger.log("There was an issue retrieving the proper network configuration from the waterfall");
                                resultFuture.setException(new Exception("There was an issue retrieving the" +
                                        " proper network configuration from the waterfall"));
                            }
                        } else {
                            PmnTracker.trackFallback(auctionFallbackInfo,
                                    getNetworkName(auctionFallbackInfo.networkName),
                                    "Adapter is not instance of PMNNetworkAdapter"

                            );
                            final String msg = "processExchangeAdResponseProgrammatic cannot" +
                                    " find PMN adapter for " + pmnId;
                            logger.log(msg);
                            resultFuture.setException(new Exception(msg));
                        }
                    } catch (JSONException e) {
                        // The fallback is tracked with the PMN context, and the exception is then
                        // rethrown so the outer catch logs it, reports "parse" and fails
                        // resultFuture.
                        PmnTracker.trackFallback(auctionFallbackInfo,
                                getNetworkName(auctionFallbackInfo.networkName),
                                e.getMessage()
                        );
                        throw e;
                    }
                }
            } catch (JSONException e) {
                logger.log("Error parsing the response - %s", e.getLocalizedMessage());
                AuctionReporter.reportAuctionParsingFailed(auctionResponseHandler, "parse");
                resultFuture.setException(e);
            }
        } else {
            // When no response was obtained, the catch blocks above have already tried to fail
            // resultFuture. This branch adds a parse report only for a JSONException and then runs
            // the fallback check with no header data.
            Throwable lastThrowable = auctionResponseHandler.lastThrowable;

            if (lastThrowable instanceof JSONException) {
                AuctionReporter.reportAuctionParsingFailed(auctionResponseHandler, "parse");
            }

            fallbackToWaterfall(null);
        }
    }

    /**
     * Reports at most one discarded fill. The marketplace adapter is checked first with a
     * zero-eCPM model. Failing that, the first PMN adapter in waterfall order that is both ready
     * and enabled is reported. Without a marketplace adapter in the pool, nothing is checked at
     * all.
     */
    private void fallbackToWaterfall(PmnResponseData auctionFallbackInfo) {

        final NetworkAdapter marketplaceAdapter = adapterPool.getAdapter(Network.FYBERMARKETPLACE.getCanonicalName());

        if (marketplaceAdapter != null) {
            final DisplayOptions displayOptions =
                    buildDisplayOptions(createMarketplaceModel(0.0));

            if (marketplaceAdapter.isReady(displayOptions)) {
                AuctionReporter.reportFillDiscarded(
                        Network.FYBERMARKETPLACE.getCanonicalName(),
                        auctionFallbackInfo);
                return;
            }

            final List<NetworkModel> networkModels = placementRequest.networkModels;

            for (final NetworkModel networkModel : networkModels) {
                final NetworkAdapter adapter = adapterPool.getAdapter(networkModel.networkName);

                if (adapter instanceof PMNNetworkAdapter) {
                    final DisplayOptions options = buildDisplayOptions(networkModel);

                    // isReady is evaluated before isEnabled, so disabled models still have their
                    // adapter queried.
                    if (adapter.isReady(options) && networkModel.isEnabled()) {
                        AuctionReporter.reportFillDiscarded(
                                networkModel.networkName,
                                auctionFallbackInfo);
                        return;
                    }
                }
            }
        }
    }

    @NonNull
    private NetworkModel createMarketplaceModel(double ecpm) {
        return new NetworkModel(
                Network.FYBERMARKETPLACE.getCanonicalName(),
                -1,
                NetworkModel.Type.MARKETPLACE,
                placementRequest.settings.appId,
                placementRequest.placement.name,
                Collections.emptyList(),
                Collections.emptyMap(),
                ecpm
        );
    }

    /**
     * Display options always carry the request's ad type and placement name. Only the network
     * model varies between callers.
     */
    private DisplayOptions buildDisplayOptions(NetworkModel model) {
        final DisplayOptions.Builder builder = DisplayOptions.builder(placementRequest.placement.adType);
        builder.placementName = placementRequest.placement.name;
        builder.networkModel = model;
        return builder.build();
    }

    /**
     * Waits up to 7 seconds for the adapter to finish starting
     */
    final boolean waitForAdapterStart(NetworkAdapter adapter, @NonNull SettableFuture<Boolean> startFuture) {
        // Interruption, execution failure and timeout all fail resultFuture with a
        // TimeoutException carrying the same message and return false, so the caller must stop on
        // false.
        try {
            startFuture.get(7L, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMsg = String.format(Locale.ENGLISH, "Timeout of %d seconds occurred " +
                            "while starting adapter %s for banners - %s",
                    7,
                    adapter.getCanonicalName(), e.getLocalizedMessage());
            logger.log(errorMsg);
            resultFuture.setException(new TimeoutException(errorMsg));
            return false;
        }
    }

    @Nullable
    private NetworkModel findNetworkModel(String networkName) {
        for (NetworkModel networkModel : placementRequest.networkModels) {
            if (networkName.equals(networkModel.networkName)) {
                return networkModel;
            }
        }

        return null;
    }

    /**
     * Runs the fetch through PausableRunnable with pauseSignal and scheduler. Banner adapters are
     * started first. The fetch is bounded by the model's timeoutMs, and the outcome is handed to
     * setAuctionResult from a listener run on scheduler.
     */
    private void startNetworkRequest(@NonNull final NetworkAdapter adapter,
                                     final NetworkModel networkModel,
                                     @NonNull final FetchOptions fetchOptions,
                                     final DisplayOptions displayOptions,
                                     final PlacementResponse placementResponse,
                                     final AuctionBid auctionBid,
                                     @Nullable final String demandSource) {

        logger.log("startNetworkRequest called for adapter: " + adapter.getCanonicalName() + "[" + fetchOptions.getAdType() + "]");

        new PausableRunnable(pauseSignal, scheduler) {
            @Override
            public final void execute() {

                logger.log("startNetworkRequest calling adapter start: " + adapter.getCanonicalName() + "[" + fetchOptions.getAdType() + "]" + " fo = " + fetchOptions);

                // Only banner placements wait for adapter start. A failed start has already failed
                // resultFuture, so execute just returns.
                if (placementRequest.placement.adType == Constants.AdType.BANNER) {
                    final SettableFuture<Boolean> startFuture = adapter.start();

                    if (!waitForAdapterStart(adapter, startFuture)) {
                        return;
                    }
                }

                final SettableFuture<FetchResult> fetchFuture = adapter.fetch(fetchOptions);

                // The timed wrapper bounds the wait. DisplayResult keeps the original fetchFuture,
                // though, so setAuctionResult can tell a finished fetch apart from one cut off by
                // the timeout.
                final SettableFuture<FetchResult> immortalFetchFuture = FutureTimeouts.withTimeout(
                        fetchFuture, scheduler, networkModel.timeoutMs, TimeUnit.MILLISECONDS
                );
                immortalFetchFuture.addListener(
                        new SettableFuture.Listener() {
                            @Override
                            public final void onComplete(Object result, Throwable throwable) {
                                final FetchResult fetchResult = (FetchResult) result;

                                final DisplayResult displayResult = new DisplayResult(
                                        fetchFuture,
                                        adapter,
                                        displayOptions
                                );

                                // A null result means the timed future failed, so the display
                                // result is marked skipped with the cause's message.
                                if (fetchResult != null) {
                                    logger.log("immortalFetchFuture is done! for network: " + networkModel);
                                    if (fetchResult.success) {
                                        logger.log("immortalFetchFuture success! for network: " + networkModel);
                                    } else {
                                        logger.log("immortalFetchFuture failed! for network: " + networkModel);
                                    }
                                } else {
                                    logger.log("There was an error while fetching \"%s\" with fo=%s" +
                                            ". Error - %s", networkModel, fetchOptions, throwable.getMessage());
                                    displayResult.markSkipped(throwable.getCause().getMessage());
                                }

                                // Remember the PMN network and fetch options that produced the fill
                                if (adapter instanceof PMNNetworkAdapter
                                        && fetchResult != null
                                        && fetchResult.success) {
                                    // These fields are written only for a successful fetch by a
                                    // PMNNetworkAdapter.
                                    placementResponse.networkName = networkModel.networkName;
                                    placementResponse.fetchOptions = fetchOptions;
                                }

                                // Every completion of the timed future, successful or not, ends in
                                // setAuctionResult, which completes resultFuture.
                                setAuctionResult(displayResult, auctionBid, demandSource);
                            }
                        },
                        scheduler
                );
            }
        }.run();
    }

    /**
     * The fetch result is derived in priority order: skipped gives SKIPPED with the skip reason;
     * an unfinished fetch gives the adapter's last fetch failure or a TIMEOUT "Display timed out";
     * otherwise the fetch's own result is used, or UNKNOWN if get throws. The skipped check comes
     * first, so a timed-out fetch that was marked skipped reports SKIPPED rather than TIMEOUT.
     */
    private void setAuctionResult(@NonNull DisplayResult displayResult,
                                  AuctionBid auctionBid,
                                  @Nullable String demandSource) {

        FetchResult fetchResult;

        if (displayResult.skipped) {
            fetchResult = new FetchResult(
                    RequestFailure.SKIPPED,
                    displayResult.skipReason
            );
        } else if (!displayResult.fetchFuture.isDone()) {
            FetchFailure fetchFailure = displayResult.adapter.getLastFetchFailure(displayResult.displayOptions);
            if (fetchFailure == null) {
                fetchFailure = new FetchFailure(RequestFailure.TIMEOUT, "Display timed out");
            }
            fetchResult = new FetchResult(fetchFailure);
        } else {
            try {
                fetchResult = displayResult.fetchFuture.get();
            } catch (Exception e) {
                fetchResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
            }
        }

        // The automation log line is written only on success. The label is chosen by whether the
        // model's network name equals the marketplace network's canonical name; anything else is
        // labelled PMN.
        if (fetchResult != null && fetchResult.success) {
            final DisplayOptions displayOptions = displayResult.displayOptions;
            final String networkName = displayOptions.networkModel.networkName;
            final String networkNameForPrint = Network.FYBERMARKETPLACE.getCanonicalName().equals(networkName) ? "Fyber Marketplace" : " PMN";
            final String msg = "Auction finished with a " + networkNameForPrint + " fill for " + displayOptions.getAdType();
            Logger.automation(msg);
        }

        // resultFuture is set even for failed fetches. The failure travels inside the
        // NetworkResult alongside the bid's tracking URLs, eCPM, impression id and creative data.
        resultFuture.set(new NetworkResult.Builder(displayResult, fetchResult)
                .setTrackingUrls(auctionBid.trackingUrls)
                .setPricingValue(auctionBid.ecpm)
                .setDemandSource(demandSource)
                .setImpressionId(auctionBid.impressionId)
                .setAdvertiserDomain(auctionBid.advertiserDomain)
                .setCreativeId(auctionBid.creativeId)
                .setCampaignId(auctionBid.campaignId)
                .build());

        logger.log("setAuctionResult finished: %s  - ct: [%s] %s",
                displayResult.adapter.getCanonicalName(),
                displayResult.displayOptions.getAdType(),
                !displayResult.skipped ? "success" : "failed: " + displayResult.skipReason);
    }

    public final long getRemainingTimeMs() {
        // The result can be negative once the deadline has passed. For example, startTime 1000,
        // timeout 3000 and now 4500 give -500.
        return startTime + placement.getTimeoutMs() - System.currentTimeMillis();
    }

    private String getNetworkName(String networkName) {
        // Matches case-insensitively and returns the model's display name, or "UNKNOWN" when none
        // matches. It is used only to label PMN fallback tracking.
        for (NetworkModel networkModel : placementRequest.networkModels) {
            if (networkModel.networkName.equalsIgnoreCase(networkName)) {
                return networkModel.displayName;
            }
        }
        return "UNKNOWN";
    }

}
