/*
 * Holds one process-wide manager that owns the adapter pool, the latest mediation config and a
 * shared scheduler. requestPlacement reads the config once, builds a PlacementRequest and an
 * AuctionAgent, arms the placement timeout on the agent's future, and queues a task that runs the
 * waterfall and hands its response to the agent's auction. The caller gets the agent's future
 * straight away. create must run before getInstance returns a manager, and onConfigLoaded must run
 * before any placement is known.
 */
package com.fyber.fairbid.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.auction.AuctionAgent;
import com.fyber.fairbid.auction.AuctionTimeoutListener;
import com.fyber.fairbid.common.concurrency.DirectExecutor;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.FutureTimeouts;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.adapter.MarketplaceAdapter;
import com.fyber.fairbid.mediation.config.ConfigLoader;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.handler.BannerDisplayListener;
import com.fyber.fairbid.mediation.handler.DisplayEvents;
import com.fyber.fairbid.mediation.handler.LTVProviderHandler;
import com.fyber.fairbid.mediation.display.DisplayResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.PlacementResponse;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's mediation: holds the adapters and the configuration, and answers placement requests
 * with the waterfall's fill and the exchange's auction.
 */
public final class MediationManager implements ConfigLoader.MediationConfigListener {
    /**
     * Volatile so that getInstance, which takes no lock, sees the manager written inside the
     * synchronized create.
     */
    private static volatile MediationManager instance;

    public final ContextReference contextRef;
    public final AdapterPool adapterPool = new AdapterPool();
    private final ScheduledExecutorService scheduler = ExecutorPool.getInstance();
    private final PauseSignal pauseSignal = new PauseSignal();
    /**
     * Replaced whole by onConfigLoaded; each reader copies it to a local first, so its null check
     * and its lookups use the same snapshot.
     */
    private volatile MediationConfig config;
    public final LTVProviderHandler ltvProviderHandler;
    public final DisplayEvents displayEvents = new DisplayEvents();
    private final BannerDisplayListener bannerDisplayListener = new BannerDisplayListener(scheduler, DirectExecutor.INSTANCE);

    private MediationManager(Context context) {
        contextRef = new ContextReference(context);
        // The marketplace SDK renders the exchange's own demand, so its adapter is always there.
        com.fyber.inneractive.sdk.b.b.a.a = new com.fyber.inneractive.sdk.b.b.a(contextRef.getApp());
        // Registered under the marketplace's canonical name, which is the key the waterfall's
        // adapter lookups use.
        adapterPool.register(new MarketplaceAdapter());
        ltvProviderHandler = new LTVProviderHandler(contextRef);
        // Display callbacks run on the thread that emits them, the UI thread for banners.
        displayEvents.addDisplayListener(bannerDisplayListener, DirectExecutor.INSTANCE);
        bannerDisplayListener.listener.set(BannerAdView.VIEW_LISTENERS);
    }

    /**
     * Creates the manager once; later calls return the same one.
     */
    @NonNull
    public static synchronized MediationManager create(@NonNull Context context) {
        // The lock makes two racing first calls build only one manager; the context passed to any
        // later call is ignored.
        if (instance == null) {
            instance = new MediationManager(context);
        }
        return instance;
    }

    /**
     * Null until create.
     */
    @Nullable
    public static MediationManager getInstance() {
        return instance;
    }

    /**
     * The configured placement, or null.
     */
    @Nullable
    public final Placement getPlacement(int placementId) {
        final MediationConfig config = this.config;
        return config != null ? config.getPlacement(placementId) : null;
    }

    @Override
    public void onConfigLoaded(MediationConfig config) {
        // Requests already started keep the config they read; only later requests see this one.
        this.config = config;
    }

    /**
     * Runs the placement's waterfall, then its auction, in the background; the future completes
     * with the auction's result, or fails.
     */
    @NonNull
    public final SettableFuture<NetworkResult> requestPlacement(@NonNull MediationRequest mediationRequest) {
        final MediationConfig config = this.config;
        final Placement placement = config != null ? config.getPlacement(mediationRequest.placementId) : null;
        // Until a config is loaded every request fails here, with an already failed future and no
        // work queued.
        if (placement == null) {
            final SettableFuture<NetworkResult> failed = SettableFuture.create();
            failed.setException(new IllegalArgumentException("Unknown placement " + mediationRequest.placementId));
            return failed;
        }
        final PlacementRequest placementRequest = new PlacementRequest(placement,
                config.getNetworkModels(placement.id), config, config.exchangeEndpoint, mediationRequest,
                config.exchangeData);
        final AuctionAgent agent = new AuctionAgent(placement, placementRequest, adapterPool, pauseSignal,
                scheduler, contextRef);
        // Stamped before the timeout is armed and the work is queued, so the measured time
        // includes the wait for the scheduler.
        agent.startTime = System.currentTimeMillis();
        // The placement's timeout counts from here, so it spans the waterfall as well as the
        // auction; the listener runs on the scheduler.
        FutureTimeouts.withTimeout(agent.resultFuture, scheduler, placement.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .addListener(new AuctionTimeoutListener(agent), scheduler);
        // The waterfall blocks on each fetch, so it runs on the scheduler rather than on the
        // caller's thread.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // The auction always runs after the waterfall, whether or not the waterfall found
                // a fill.
                agent.requestAuction(runWaterfall(placementRequest));
            }
        });
        return agent.resultFuture;
    }

    /**
     * Fetches the traditional models in order until one fills; models without an adapter are
     * skipped. Bidders get their chance in the auction.
     */
    @NonNull
    private PlacementResponse runWaterfall(PlacementRequest placementRequest) {
        final PlacementResponse placementResponse = new PlacementResponse(placementRequest.placement);
        for (NetworkModel networkModel : placementRequest.networkModels) {
            final NetworkAdapter adapter = adapterPool.getAdapter(networkModel.networkName);
            // Bidders, disabled models and models whose network has no registered adapter are
            // skipped without adding a result.
            if (networkModel.isBidder() || adapter == null || !networkModel.isEnabled()) {
                continue;
            }
            final FetchOptions.Builder fetchOptionsBuilder =
                    FetchOptions.builder(networkModel.networkName, placementRequest.placement.adType);
            fetchOptionsBuilder.networkInstanceId = networkModel.instanceId;
            fetchOptionsBuilder.placementName = placementRequest.placement.name;
            final DisplayOptions.Builder displayOptionsBuilder = DisplayOptions.builder(placementRequest.placement.adType);
            // Fetch and display options carry the same network, ad type and placement name, the
            // key the adapter stores the fetched ad under, so a later display finds it.
            displayOptionsBuilder.placementName = placementRequest.placement.name;
            displayOptionsBuilder.networkModel = networkModel;

            final SettableFuture<FetchResult> fetchFuture = adapter.fetch(fetchOptionsBuilder.build());
            FetchResult fetchResult;
            try {
                // Blocks this pool thread for up to the model's timeout; a model with a 2000 ms
                // timeout that never answers holds back the next model by two seconds.
                fetchResult = fetchFuture.get(networkModel.timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Any exception from the wait, a timeout or otherwise, is recorded as a TIMEOUT
                // failure so the model still gets a result.
                fetchResult = new FetchResult(RequestFailure.TIMEOUT, "Fetch timed out: " + e.getMessage());
            }
            // Keeps the fetch future, the adapter and the display options for a later display; the
            // price is the model's configured eCPM.
            final NetworkResult networkResult = new NetworkResult.Builder(
                    new DisplayResult(fetchFuture, adapter, displayOptionsBuilder.build()), fetchResult)
                    .setPricingValue(networkModel.ecpm)
                    .setDemandSource(adapter.getMarketingName())
                    .build();
            placementResponse.results.add(networkResult);
            Logger.debug("MediationManager - waterfall " + networkModel + " - " + (fetchResult.success ? "fill" : "no fill"));
            // The first fill ends the loop as both winner and local result: with models A (no
            // fill), B (fill) and C, the results hold A and B, and C is never fetched.
            if (fetchResult.success) {
                placementResponse.winner = networkResult;
                placementResponse.localResult = networkResult;
                break;
            }
        }
        return placementResponse;
    }
}
