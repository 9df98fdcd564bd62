/*
 * Keeps one banner holder per banner ID in a shared concurrent map and runs the show, hide and
 * destroy steps, doing view work on the UI thread of the banner's Activity. show reuses the stored
 * holder when its options match, or else tears the old view down and stores a new holder, then
 * queues an attach. hide detaches only a banner that is shown. destroy marks the holder once,
 * waits for its load to end, then destroys the view on the UI thread and drops the map entry if it
 * still points at that holder.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerManager {

    private static final ConcurrentHashMap<Integer, BannerHolder> holders = new ConcurrentHashMap<>();

    /**
     * Groups one banner's view, attacher and options with its shown and destroyed flags and a
     * future that completes when loading ends, by either load or error.
     */
    static final class BannerHolder {
        final int bannerId;
        final BannerAdView adView;
        final BannerAttacher container;
        final BannerOptions options;

        /**
         * Set to true on attach and back to false on detach, so repeated show or hide calls act
         * once; two hides in a row detach only on the first.
         */
        final AtomicReference<Boolean> shown = new AtomicReference<>(false);
        /**
         * Completed by the listener below on load or error, and destroy queues its view work on
         * it.
         */
        @SuppressWarnings("NullableProblems")
        @NonNull
        SettableFuture<Void> loadFuture = SettableFuture.create();
        @SuppressWarnings("BooleanVariableAlwaysNegated")
        AtomicBoolean destroyed = new AtomicBoolean(false);

        private BannerHolder(
                Activity activity,
                int bannerId,
                @Nullable BannerOptions options
        ) {
            this.bannerId = bannerId;
            this.options = options == null ? new BannerOptions() : options;

            adView = new BannerAdView(activity, bannerId);
            adView.setBannerOptions(this.options);

            // adview can be added to this containers
            // to show or hide the ad
            PlacementConfig placementConfig = this.options.internalOptions;

            ViewGroup viewGroup = placementConfig.container;

            // An explicit container from the placement config wins; otherwise the attacher type
            // depends on the framework name checked by isUnity3d.
            if (viewGroup != null) {
              container = new ViewGroupBannerAttacher(viewGroup);
            } else if (isUnity3d()) {
              container = new PopupBannerAttacher(adView, placementConfig);
            } else {
              container = new ActivityBannerAttacher(adView, placementConfig);
            }

            adView.setBannerListener(new BannerListener() {
                @Override
                public final void onError(String placementId, BannerError error) {
                    // The future completes before destroy is called, so the destroy work queued on
                    // it can run.
                    loadFuture.set(null);
                    destroy(bannerId);
                }

                @Override
                public final void onLoad(String placementId) {
                    // The container is prepared before the future completes, so a queued destroy
                    // runs only after preparation.
                    container.prepare(adView);
                    loadFuture.set(null);
                }

                @Override
                public final void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {}

                @Override
                public final void onClick(String placementId) {}
            });
        }
    }

    public static synchronized void hide(int bannerId) {
        BannerHolder holder = holders.get(bannerId);

        if (holder == null ||
                holder.adView == null ||
                holder.adView.getContext() == null) {
            return;
        }

        // The flag is cleared here rather than on the UI thread, so a second hide issued before
        // the runnable runs does nothing.
        if (holder.shown.compareAndSet(true, false)) {
            ((Activity) holder.adView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Logger.debug("Banner - hide - container: " + holder.container);
                    holder.container.detach(holder.adView);
                }
            });
        }
    }

    public static synchronized void destroy(int bannerId) {
        BannerHolder holder = holders.get(bannerId);

        if (holder == null) {
            // nothing to destroy
            return;
        }

        // Only the first destroy call wins the compare-and-set; it also tells the view's
        // controller that destroy was requested.
        boolean markedForDestroy = holder.destroyed.compareAndSet(false, true);
        if (markedForDestroy && holder.adView != null) {
            if (holder.adView.controller != null) {
                holder.adView.controller.destroyRequested = true;
            }
        }

        if (!markedForDestroy) {
            // already marked for destroy
            return;
        }

        // it might still be loading
        holder.loadFuture.addListener(new Runnable() {
            @Override
            public final void run() {
                if (holder.adView == null || holder.adView.getContext() == null) {
                    // no valid context
                    return;
                }

                ((Activity) holder.adView.getContext()).runOnUiThread(new DestroyBannerRunnable(holder, new Runnable() {
                    @Override
                    public void run() {
                        // The holder is removed only after its view has been destroyed on the UI
                        // thread, and only if a show has not replaced it meanwhile.
                        holders.remove(bannerId, holder);
                    }
                }));
            }
        }, ExecutorPool.getInstance());
    }

    public static synchronized void show(
            int bannerId,
            @Nullable BannerOptions options,
            Activity activity
    ) {
        BannerHolder holder = holders.get(bannerId);

        // A missing holder, or options not equal to the requested ones (null counts as defaults),
        // forces a new holder; the old view is destroyed without a follow-up, since put overwrites
        // its map entry next.
        if (holder == null ||
                !holder.options.equals(options == null ? new BannerOptions() : options) ||
                holder.bannerId != bannerId) {

            if (holder != null) {
                if (holder.adView != null && holder.adView.getContext() != null) {
                    ((Activity) holder.adView.getContext()).runOnUiThread(
                            new DestroyBannerRunnable(holder, null));
                }
            }

            Logger.info("Creating new banner ad");
            holder = new BannerHolder(activity, bannerId, options);
            holders.put(bannerId, holder);
        }

        // Queued even for a reused holder; ShowBannerRunnable skips it if the banner is already
        // shown.
        activity.runOnUiThread(new ShowBannerRunnable(holder, activity));
    }

    static boolean isUnity3d() {
        return "unity3d".equals(Framework.name);
    }

}
