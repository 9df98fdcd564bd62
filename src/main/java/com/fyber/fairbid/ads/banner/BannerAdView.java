package com.fyber.fairbid.ads.banner;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.holder.AdBanner;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.handler.DisplayEvents;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.PlacementFill;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/**
 * A banner placement's view. load requests the placement through the MediationManager, shows the
 * winning network's banner inside this view and emits the display on the manager's DisplayEvents,
 * whose banner listener calls back this view's listener.
 */
public final class BannerAdView extends AdBanner {

  /**
   * The views by banner id, so the display callbacks reach the listener of the loading view.
   */
  private static final ConcurrentHashMap<Integer, BannerAdView> views = new ConcurrentHashMap<>();

  /**
   * Forwards each display callback to the listener of the view loading that banner id.
   */
  public static final BannerListener VIEW_LISTENERS = new BannerListener() {
    @Override
    public void onError(@NonNull String placementId, @NonNull BannerError error) {
      BannerListener listener = listenerOf(placementId);
      if (listener != null) {
        listener.onError(placementId, error);
      }
    }

    @Override
    public void onLoad(@NonNull String placementId) {
      BannerListener listener = listenerOf(placementId);
      if (listener != null) {
        listener.onLoad(placementId);
      }
    }

    @Override
    public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
      BannerListener listener = listenerOf(placementId);
      if (listener != null) {
        listener.onShow(placementId, impressionData);
      }
    }

    @Override
    public void onClick(@NonNull String placementId) {
      BannerListener listener = listenerOf(placementId);
      if (listener != null) {
        listener.onClick(placementId);
      }
    }
  };

  /**
   * One load of the banner; destroyRequested is set when the banner is destroyed while loading.
   */
  public static final class Controller {
    /**
     * Volatile because it may be written off the UI thread, while onPlacementResult and show read
     * it on the UI thread.
     */
    public volatile boolean destroyRequested;
    final MediationRequest request;

    Controller(MediationRequest request) {
      this.request = request;
    }
  }

  /**
   * The latest load. A new load replaces it, but an earlier load's completion keeps its own
   * Controller.
   */
  public Controller controller;

  private final int bannerId;
  private final Executor uiExecutor;
  private BannerOptions bannerOptions = new BannerOptions();
  private BannerListener bannerListener;
  private BannerWrapper bannerWrapper;

  public BannerAdView(final Activity activity, int bannerId) {
    super(activity);
    this.bannerId = bannerId;
    // runOnUiThread runs the command at once when already on the UI thread, and posts it
    // otherwise.
    uiExecutor = new Executor() {
      @Override
      public void execute(Runnable command) {
        activity.runOnUiThread(command);
      }
    };
  }

  /**
   * getSize reads these options when the result arrives, so options set before then apply.
   */
  public final void setBannerOptions(BannerOptions bannerOptions) {
    this.bannerOptions = bannerOptions;
  }

  public final void setBannerListener(BannerListener bannerListener) {
    this.bannerListener = bannerListener;
  }

  /**
   * placementId must be a decimal int such as "7"; any other text makes Integer.valueOf throw
   * NumberFormatException. Returns null when no view is registered or it has no listener.
   */
  private static BannerListener listenerOf(String placementId) {
    BannerAdView view = views.get(Integer.valueOf(placementId));
    return view == null ? null : view.bannerListener;
  }

  /**
   * Requests the banner placement; the outcome arrives on the UI thread. A destroyed banner gets
   * no callback.
   */
  public final void load(final int bannerId) {
    final MediationManager mediationManager = MediationManager.getInstance();
    final Controller controller = new Controller(new MediationRequest(bannerId));
    this.controller = controller;
    // Registered before the request starts, so a display callback that comes right away finds this
    // view. A later view loading the same id takes its place.
    views.put(bannerId, this);
    Logger.debug("BannerAdView - load - " + controller.request);
    // The result is handled on the UI thread, where show and destroy also touch the child views.
    mediationManager.requestPlacement(controller.request).addCompletionListener(
        new SettableFuture.Listener<NetworkResult>() {
          @Override
          public void onComplete(NetworkResult result, Throwable throwable) {
            onPlacementResult(mediationManager, controller, result, throwable);
          }
        }, uiExecutor);
  }

  private void onPlacementResult(MediationManager mediationManager, final Controller controller,
      NetworkResult result, Throwable throwable) {
    final MediationRequest request = controller.request;
    // destroy marks the request cancelled; a cancelled request emits nothing, neither an error nor
    // a display.
    if (request.isCancelled) {
      return;
    }
    DisplayEvents displayEvents = mediationManager.displayEvents;
    // A banner destroyed while loading is not shown; the error still ends the load it waits for.
    if (throwable != null || controller.destroyRequested) {
      String message = throwable != null
          ? "No fill for banner " + bannerId + " - " + throwable
          : "Banner " + bannerId + " was destroyed while loading";
      // A TimeoutException gives TIMEOUT, any other throwable NO_FILL, and a destroy without a
      // throwable UNKNOWN.
      RequestFailure failure = throwable == null ? RequestFailure.UNKNOWN
          : throwable instanceof TimeoutException ? RequestFailure.TIMEOUT : RequestFailure.NO_FILL;
      displayEvents.emitDisplayError(Constants.AdType.BANNER, bannerId, new DisplayResult(message, failure));
      return;
    }

    // The size is chosen by the adapter's canonical name.
    CreativeSize size = getSize(result.getNetworkAdapter().getCanonicalName());
    AdDisplay adDisplay = result.getNetworkAdapter()
        .showBanner((Activity) getContext(), result.getDisplayOptions(), size);
    // Added before the display is emitted, so the ad is in this view before onLoad is called.
    adDisplay.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
      @Override
      public void onEvent(DisplayResult displayResult) {
        // A failed display carries no banner, so only a success reaches show.
        if (displayResult.success) {
          show(controller, displayResult.bannerWrapper);
        }
      }
    }, uiExecutor);
    // Sent last, once the listener above is in place; EventStream does not replay events to
    // listeners added later.
    displayEvents.events.sendEvent(new DisplayEvents.DisplayedEvent(
        new PlacementFill(mediationManager.getPlacement(bannerId), result), adDisplay, request));
  }

  private void show(Controller controller, BannerWrapper wrapper) {
    // The load was cancelled while the network showed the banner. No view will hold it, so it is
    // released here.
    if (controller.request.isCancelled) {
      wrapper.destroyBanner();
      return;
    }
    // A destroy requested meanwhile keeps the attachers from building anything for this banner.
    if (controller.destroyRequested) {
      destroyed.set(true);
    }
    // A show after hide loads again; the new ad replaces the previous one.
    removeAllViews();
    // The previous ad is released before the new one takes its place, so at most one network
    // banner is live per view.
    if (bannerWrapper != null) {
      bannerWrapper.destroyBanner();
    }
    bannerWrapper = wrapper;
    addView(wrapper.getRealBannerView(),
        new FrameLayout.LayoutParams(wrapper.getAdWidth(), wrapper.getAdHeight(), Gravity.CENTER));
    // Called after addView, so a size listener sees the new ad in place. It is called only when
    // the size differs.
    setAdSize(wrapper.getAdWidth(), wrapper.getAdHeight());
  }

  /**
   * The options' size for the network, or their default size for networks the SDK does not know.
   */
  private CreativeSize getSize(String networkName) {
    for (Network network : Network.values()) {
      if (network.getCanonicalName().equals(networkName)) {
        return bannerOptions.internalOptions.getSize(network);
      }
    }
    return bannerOptions.internalOptions.defaultSize;
  }

  /**
   * Cancels the load and destroys the network's banner. It must run on the UI thread.
   */
  public final void destroy() {
    // Set first, so the attachers stop building anything for this banner.
    destroyed.set(true);
    Controller controller = this.controller;
    if (controller != null) {
      // A result still pending is then dropped by onPlacementResult or released by show.
      controller.request.isCancelled = true;
    }
    // Removes the entry only while it maps to this view, so destroying an older view keeps a newer
    // view with the same id registered.
    views.remove(bannerId, this);
    removeAllViews();
    if (bannerWrapper != null) {
      bannerWrapper.destroyBanner();
      // Cleared, so a second destroy or a later show does not release the same banner again.
      bannerWrapper = null;
    }
  }

  @NonNull
  @Override
  public final String toString() {
    return "BannerAdView{id=" + bannerId + ", ad=" + (bannerWrapper != null) + ", destroyed=" + destroyed.get() + '}';
  }
}
