/*
 * Tears a banner down on the UI thread: detaches the view only if it is shown, clearing the flag,
 * destroys the view, then runs the optional follow-up, which BannerManager uses to remove the map
 * entry.
 */
package com.fyber.fairbid.ads.banner.holder;

import com.fyber.fairbid.internal.Logger;

final class DestroyBannerRunnable implements Runnable {
    final BannerManager.BannerHolder holder;
    final Runnable runnable;

    DestroyBannerRunnable(BannerManager.BannerHolder holder, Runnable runnable) {
        this.holder = holder;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        if (holder.shown.compareAndSet(true, false)) {
            Logger.debug("Banner - destroy - hide container: " + holder.container);
            holder.container.detach(holder.adView);
        }

        Logger.debug("Banner - destroy - banner view: " + holder.adView);
        holder.adView.destroy();

        if (runnable != null) {
            runnable.run();
        }
    }
}
