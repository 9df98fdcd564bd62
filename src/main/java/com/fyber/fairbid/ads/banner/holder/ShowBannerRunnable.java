/*
 * Loads and attaches a banner on the UI thread at most once per shown state, guarded by the
 * holder's shown flag.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;

final class ShowBannerRunnable implements Runnable {
    final BannerManager.BannerHolder holder;
    final Activity activity;

    ShowBannerRunnable(BannerManager.BannerHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // When ltvProviderHandler is not ready, nothing happens and the flag stays false, so a
        // later show can try again.
        if (!MediationManager.getInstance().ltvProviderHandler.isReady()) {
            return;
        }

        if (holder.shown.compareAndSet(false, true)) {
            holder.adView.load(holder.bannerId);

            Logger.debug("Banner - show - container: " + holder.container);
            holder.container.attach(holder.adView, activity);
        }
    }
}
