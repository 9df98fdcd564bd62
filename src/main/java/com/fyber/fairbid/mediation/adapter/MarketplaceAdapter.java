/*
 * Fetches and shows banners for won exchange bids. The base fetch calls loadAd on a pool thread,
 * which parses the bid's markup, ad type and headers into the SDK's ResponseData and lets the base
 * class store it under the network, ad type and placement key. showBanner reads that data back
 * with matching display options and, on the UI thread, builds an ad view for it and sends the view
 * as the display result; the view's listener feeds impressions and clicks into the same AdDisplay.
 */
package com.fyber.fairbid.mediation.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.DipUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.marketplace.ExchangeRequest;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.inneractive.sdk.response.ResponseData;
import com.fyber.inneractive.sdk.response.ResponseParser;
import com.fyber.inneractive.sdk.view.MarkupAdView;

/**
 * The adapter of the exchange's own demand: it loads the markup of a won exchange bid through the
 * marketplace SDK. The fetched ad is the SDK's ResponseData, which carries the markup to render.
 */
public final class MarketplaceAdapter extends NetworkAdapter {

    @Override
    public String getCanonicalName() {
        // The same name that ExchangeRequest.networkName carries, and the name the adapter pool
        // registers this adapter under.
        return Network.FYBERMARKETPLACE.getCanonicalName();
    }

    @Override
    public String getMarketingName() {
        return "Marketplace";
    }

    @Override
    public String getMarketingVersion() {
        return ResponseParser.VERSION;
    }

    /**
     * Only exchange bids can be fetched; a markup the SDK cannot load is no fill.
     */
    @Nullable
    @Override
    protected Object loadAd(@NonNull FetchOptions fetchOptions) {
        final ExchangeRequest exchangeRequest = fetchOptions.exchangeRequest;
        // Waterfall fetches carry no exchange request, so here they always end in the base class's
        // NO_FILL result.
        if (exchangeRequest == null) {
            Logger.debug("MarketplaceAdapter - nothing to fetch without an exchange bid");
            return null;
        }
        final ResponseData responseData = ResponseParser.parse(exchangeRequest.returnedAdType,
                exchangeRequest.markup, exchangeRequest.headers);
        // Null is returned as is; the base fetch records it as no fill.
        if (responseData == null) {
            Logger.debug("MarketplaceAdapter - the markup does not load as " + exchangeRequest.returnedAdType);
        }
        return responseData;
    }

    /**
     * Renders the fetched markup in the marketplace SDK's ad view; the view reports the impression
     * and the clicks to the display.
     */
    @Override
    public AdDisplay showBanner(@NonNull final Activity activity, @NonNull DisplayOptions displayOptions,
                                @NonNull final CreativeSize size) {
        final AdDisplay adDisplay = new AdDisplay();
        // Read on the calling thread before posting, so the ad shown is the one stored when
        // showBanner was called.
        final ResponseData responseData = (ResponseData) getFetchedAd(displayOptions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No ad was fetched for these display options, or its fetch found no fill.
                if (responseData == null) {
                    adDisplay.displayEventStream.sendEvent(new DisplayResult("No fetched ad to show", RequestFailure.UNKNOWN));
                    return;
                }
                final MarkupAdView adView = new MarkupAdView(activity, responseData.markup, new MarkupAdView.Listener() {
                    @Override
                    public void onAdImpression() {
                        // Only the impression marks the ad displayed; each click sends one more
                        // click event.
                        adDisplay.adDisplayedListener.set(true);
                    }

                    @Override
                    public void onAdClicked() {
                        adDisplay.clickEventStream.sendEvent(true);
                    }
                });
                adDisplay.displayEventStream.sendEvent(new DisplayResult(new BannerWrapper() {
                    @Override
                    public View getRealBannerView() {
                        return adView;
                    }

                    @Override
                    public int getAdWidth() {
                        // Sizes are in dp and are converted with the activity's density: 320 dp at
                        // density 2.0 gives 640 px.
                        return DipUtils.dpToPx(activity, size.getWidth());
                    }

                    @Override
                    public int getAdHeight() {
                        return DipUtils.dpToPx(activity, size.getHeight());
                    }

                    @Override
                    public void destroyBanner() {
                        adView.destroy();
                    }
                }));
            }
        });
        // Returned before the posted task runs; every result arrives later as an event on it.
        return adDisplay;
    }
}
