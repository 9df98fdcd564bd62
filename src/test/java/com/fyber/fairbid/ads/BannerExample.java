/*
 * Runs the banner flow end to end under Robolectric and prints each step. start() points ad
 * requests at a local ExchangeServer that holds one HTML marketplace bid. It loads a config of
 * three banner placements, each served by the marketplace alone, and registers a listener that
 * both prints its callbacks and appends them to the shared `seen` log. showClickHideDestroy drives
 * BannerManager through show, click, hide, show again and destroy for one placement, waiting on
 * `seen` before each inspection and finding the ad view with ad(). run() applies this to placement
 * 1 in the content view and placement 2 in an app container, or shows placement 3 in a popup when
 * example.framework is unity3d. start() has to run first, because it creates the activity that
 * every later call uses.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.fyber.exchange.ExchangeServer;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.banner.holder.BannerManager;
import com.fyber.fairbid.common.concurrency.DirectExecutor;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.handler.BannerDisplayListener;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The app's part of showing banners: run with -Dtest=BannerExample for a banner in the activity,
 * then in a container; add -Dexample.framework=unity3d for the popup a Unity app gets.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {
  /**
   * Set in start(); show, findViewById and addContentView all need it, so nothing may run before
   * start().
   */
  Activity activity;
  /**
   * Each entry is the placement id followed directly by the text, one per line, so
   * await("1onShow") matches placement 1's show.
   */
  final StringBuilder seen = new StringBuilder();

  void start() throws Exception {
    ExchangeServer exchange = ExchangeServer.start();
    exchange.addMarketplaceBid(1.75, ReturnedAdType.RETURNED_ADTYPE_HTML.value, "<b>Play now</b>",
        "example_dsp", "game.example", "creative-7", "campaign-3");
    // Ad requests go to the local exchange only if this property is set before the first show.
    System.setProperty("fairbid.exchange.endpoint", exchange.url());
    // setup() takes the activity through create, start and resume, so its content view exists for
    // the banners.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    MediationManager mediation = MediationManager.create(activity.getApplication());
    NetworkModel marketplace = new NetworkModel("fyber_marketplace", -1, NetworkModel.Type.MARKETPLACE, 1,
        "mp", Collections.emptyList(), new HashMap<String, Object>(), 0);
    MediationConfig config = new MediationConfig(1, "", new HashMap<String, Object>());
    // Ids 1 to 3 get a 5000 ms timeout and share one marketplace model: run uses 1 in the content
    // view, 2 in a container and 3 in the popup.
    for (int id = 1; id <= 3; id++) {
      config.addPlacement(new Placement(id, "banner" + id, Constants.AdType.BANNER, 5000), Arrays.asList(marketplace));
    }
    mediation.onConfigLoaded(config);
    BannerDisplayListener callbacks = new BannerDisplayListener(null, DirectExecutor.INSTANCE);
    callbacks.listener.set(new BannerListener() {
      public void onError(String id, BannerError error) { print(id, "onError " + error.getErrorMessage()); }
      public void onLoad(String id) { print(id, "onLoad"); }
      public void onShow(String id, ImpressionData data) {
        print(id, "onShow " + data.getPriceAccuracy() + " " + data.getNetPayout() + " " + data.getCurrency()
            + ", demand " + data.getDemandSource() + ", rendered by " + data.getRenderingSdk() + " "
            + data.getRenderingSdkVersion() + ", instance " + data.getNetworkInstanceId() + ", "
            + data.getPlacementType() + ", country " + data.getCountryCode() + ", impression "
            + data.getImpressionId() + ", " + data.getAdvertiserDomain() + " " + data.getCreativeId() + " "
            + data.getCampaignId());
      }
      public void onClick(String id) { print(id, "onClick"); }
    });
    // Without this registration, no banner callback would reach print and every await would time
    // out.
    mediation.displayEvents.addDisplayListener(callbacks, DirectExecutor.INSTANCE);
  }

  /**
   * Two outputs: stdout gets "banner <id>: <line>", and `seen` gets id and line with no separator,
   * which is the form that await's search strings use.
   */
  void print(String id, String line) {
    System.out.println("banner " + id + ": " + line);
    seen.append(id).append(line).append('\n');
  }

  void await(String what) throws InterruptedException {
    await(() -> seen.indexOf(what) >= 0);
  }

  /**
   * Polls up to 300 times, 10 ms apart, for about 3 seconds, idling the main looper each round
   * because Robolectric runs main-thread work only when idled. On timeout it returns silently, so
   * a missing callback shows up later as a null ad or odd output. The last idle runs work queued
   * by the callback that met the condition.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
  }

  /**
   * Depth-first search matched on the simple class name only; it returns the first MarkupAdView
   * found, or null when there is none under root.
   */
  static View ad(View root) {
    if (root.getClass().getSimpleName().equals("MarkupAdView")) return root;
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      View found = ad(((ViewGroup) root).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Treats the ad's parent as the banner and the banner's parent as its container, so the ad must
   * have two ancestors. The container is labelled "(content)" for the activity's content view, or
   * else by its tag, followed by the root view's class and the banner's width x height.
   */
  static String where(View ad) {
    if (ad == null) return "not attached";
    View banner = (View) ad.getParent();
    ViewGroup parent = (ViewGroup) banner.getParent();
    return "in " + parent.getClass().getSimpleName() + (parent.getId() == android.R.id.content ? " (content)"
        : parent.getTag() != null ? " (" + parent.getTag() + ")" : "")
        + " of " + banner.getRootView().getClass().getSimpleName() + ", " + banner.getWidth() + "x" + banner.getHeight();
  }

  /**
   * Every step waits or idles the looper before it reads the hierarchy, so queued main-thread work
   * has run. If onShow never comes, ad is null and performClick throws.
   */
  void showClickHideDestroy(int id, BannerOptions options, View root) throws Exception {
    BannerManager.show(id, options, activity);
    await(id + "onShow");
    View ad = ad(root);
    print("" + id, "attached " + where(ad));
    ad.performClick();
    await(id + "onClick");
    BannerManager.hide(id);
    ShadowLooper.idleMainLooper();
    print("" + id, "hidden: " + where(ad(root)));
    // The same options as the first show; the placement is printed right after one idle, before
    // any new onShow has arrived.
    BannerManager.show(id, options, activity);
    ShadowLooper.idleMainLooper();
    print("" + id, "shown again " + where(ad(root)));
    // indexOf and lastIndexOf coincide while `seen` holds one "<id>onShow", and differ once a
    // second show has been logged.
    await(() -> seen.indexOf(id + "onShow") != seen.lastIndexOf(id + "onShow")); // a fresh ad
    BannerManager.destroy(id);
    // Waits until no MarkupAdView is left under root, so where() then prints "not attached".
    await(() -> ad(root) == null);
    print("" + id, "destroyed: " + where(ad(root)));
  }

  @Test
  public void run() throws Exception {
    start();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Only the property's value "unity3d" selects the popup path; any other value or none runs
    // placements 1 and 2.
    if ("unity3d".equals(System.getProperty("example.framework"))) {
      Framework.name = "unity3d"; // as a Unity app's plugin sets it: the banner shows as a popup
      BannerManager.show(3, null, activity);
      await("3onShow");
      // Robolectric's application shadow records the latest PopupWindow, so the ad is searched
      // under the popup's content view rather than under content.
      PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
      print("3", "popup showing " + popup.isShowing() + ", banner " + where(ad(popup.getContentView())));
      BannerManager.hide(3);
      ShadowLooper.idleMainLooper();
      print("3", "hidden: popup showing " + popup.isShowing());
      BannerManager.destroy(3);
      await(() -> ad(popup.getContentView()) == null);
      print("3", "destroyed: " + where(ad(popup.getContentView())));
      // Returning here keeps placements 1 and 2 out of the Unity run.
      return;
    }
    showClickHideDestroy(1, null, content);
    FrameLayout container = new FrameLayout(activity);
    container.setTag("the app's container");
    // addContentView puts the 600x200 container under the content view, so placement 2 still
    // passes content as root and ad() finds the banner inside the container; the tag is what
    // where() prints.
    activity.addContentView(container, new FrameLayout.LayoutParams(600, 200));
    BannerOptions options = new BannerOptions();
    options.internalOptions.container = container;
    showClickHideDestroy(2, options, content);
  }
}
