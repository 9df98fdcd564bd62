package com.fyber.fairbid.mediation.abstr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A network's adapter. A fetch loads an ad in the background and keeps it, per network, ad type
 * and placement, until it is shown; getFetchedAd hands it out for the same display options.
 */
public abstract class NetworkAdapter {
    /**
     * Concurrent maps, because fetch writes from pool threads while isReady and getFetchedAd read
     * from others. A null ad is never stored; it counts as no fill.
     */
    private final Map<String, Object> fetchedAds = new ConcurrentHashMap<>();
    /**
     * Uses the same keys as fetchedAds. A fill clears the key's failure, but a no-fill leaves an
     * earlier ad in place.
     */
    private final Map<String, FetchFailure> lastFetchFailures = new ConcurrentHashMap<>();

    public abstract String getCanonicalName();

    public abstract String getMarketingName();

    public abstract String getMarketingVersion();

    /**
     * Loads the ad the options ask for, on a pool thread: the ad on a fill, null when the network
     * has none.
     */
    @Nullable
    protected abstract Object loadAd(@NonNull FetchOptions fetchOptions);

    /**
     * Starts the network's SDK; the future tells whether it started.
     */
    public SettableFuture<Boolean> start() {
        // Already completed with true; override this for an SDK that starts asynchronously.
        final SettableFuture<Boolean> started = SettableFuture.create();
        started.set(true);
        return started;
    }

    public final SettableFuture<FetchResult> fetch(@NonNull final FetchOptions fetchOptions) {
        final SettableFuture<FetchResult> fetchResult = SettableFuture.create();
        ExecutorPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Must match the display key; runWaterfall builds both from the model's
                // networkName, e.g. "fyber_marketplace/BANNER/home".
                final String key = key(fetchOptions.networkName, fetchOptions.getAdType(), fetchOptions.placementName);
                final Object ad = loadAd(fetchOptions);
                if (ad != null) {
                    // Stored before the future completes, so a listener on the future already
                    // finds the ad ready.
                    fetchedAds.put(key, ad);
                    lastFetchFailures.remove(key);
                    fetchResult.set(new FetchResult());
                } else {
                    final FetchFailure failure = new FetchFailure(RequestFailure.NO_FILL, getCanonicalName() + " has no fill");
                    // Likewise recorded before the future completes.
                    lastFetchFailures.put(key, failure);
                    fetchResult.set(new FetchResult(failure));
                }
                Logger.debug(getCanonicalName() + " - fetch " + (ad != null ? "filled" : "no fill") + " - " + fetchOptions);
            }
        });
        return fetchResult;
    }

    public final boolean isReady(@NonNull DisplayOptions displayOptions) {
        return fetchedAds.containsKey(key(displayOptions));
    }

    /**
     * The ad fetched for these options, or null.
     */
    @Nullable
    public final Object getFetchedAd(@NonNull DisplayOptions displayOptions) {
        return fetchedAds.get(key(displayOptions));
    }

    /**
     * Shows the banner fetched for these options at the given size; the display result comes on
     * the UI thread after this returns. A network without banners fails the display.
     */
    public AdDisplay showBanner(@NonNull Activity activity, @NonNull DisplayOptions displayOptions,
                                @NonNull CreativeSize size) {
        final AdDisplay adDisplay = new AdDisplay();
        // Posted even though it fails at once, so the result always arrives after the caller holds
        // the display.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adDisplay.displayEventStream.sendEvent(new DisplayResult(
                        getCanonicalName() + " shows no banners", RequestFailure.UNKNOWN));
            }
        });
        return adDisplay;
    }

    @Nullable
    public final FetchFailure getLastFetchFailure(@NonNull DisplayOptions displayOptions) {
        return lastFetchFailures.get(key(displayOptions));
    }

    private static String key(DisplayOptions displayOptions) {
        // Uses the model's networkName, not the adapter's canonical name.
        return key(displayOptions.networkModel.networkName, displayOptions.getAdType(), displayOptions.placementName);
    }

    private static String key(String networkName, Constants.AdType adType, String placementName) {
        return networkName + "/" + adType + "/" + placementName;
    }
}
