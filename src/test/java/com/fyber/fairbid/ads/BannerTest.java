/*
 * Checks BannerManager against a local ExchangeServer with one marketplace bid at 2.5, a second
 * server with no bids, and a GameServer whose endpoint reaches LandeTor through a system property.
 * The servers live for the whole class. setUp gives each test a fresh activity and a manager with
 * banner placements 100 to 119, sets the framework to native, and sends an ads-enabled user-status
 * broadcast. Callbacks go to the static `calls` and `shows` lists through one listener that is
 * registered only on the first setUp. Each test uses placement ids that no other test uses. await
 * polls these lists while idling the main looper.
 */
package com.fyber.fairbid.ads;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.fyber.exchange.ExchangeServer;
import com.fyber.fairbid.ads.banner.BannerAdView;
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
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.events.SdkEvent;
import com.landetor.gameserver.GameServer;
import com.landetor.unityplugin.LandeTorProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
  /**
   * Entries read "<id> load", "<id> show", "<id> click" or "<id> error <failure>"; setUp clears
   * the list, so order assertions see only the current test's callbacks.
   */
  static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  /**
   * Never cleared: index 0 is the null marker from the first setUp, and impression data follow it,
   * so tests read the last element.
   */
  static final List<ImpressionData> shows = new ArrayList<>();
  static ExchangeServer exchange, empty;
  static GameServer landeTor;
  Activity activity;
  ViewGroup content;

  @BeforeClass
  public static void servers() throws Exception {
    // The 2.5 price is what callbacksImpressionDataAndNoFill expects back as net payout; `empty`
    // answers with no bid and serves the no-fill case.
    exchange = ExchangeServer.start().addMarketplaceBid(2.5, 1, "<b>ad</b>", "dsp", "d.example", "cr", "cp");
    empty = ExchangeServer.start();
    landeTor = new GameServer();
    System.setProperty("landetor.server.endpoint", landeTor.endpoint());
  }

  @AfterClass
  public static void stop() throws Exception {
    exchange.stop();
    empty.stop();
    landeTor.stop();
    // Both properties are cleared so later suites don't inherit endpoints of servers that have
    // stopped.
    System.clearProperty("fairbid.exchange.endpoint");
    System.clearProperty("landetor.server.endpoint");
  }

  @Before
  public void setUp() {
    // Reset for every test because callbacksImpressionDataAndNoFill switches it to the empty
    // server.
    System.setProperty("fairbid.exchange.endpoint", exchange.url());
    // Framework.name is static and the first test sets it to unity3d, so it is reset here.
    Framework.name = "native";
    calls.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    content = activity.findViewById(android.R.id.content);
    MediationManager mm = MediationManager.create(activity);
    MediationConfig config = new MediationConfig(1, "", new HashMap<String, Object>());
    // Twenty banner placements with a 3000 ms timeout, each served by the marketplace alone.
    for (int id = 100; id < 120; id++) {
      config.addPlacement(new Placement(id, "bannerTest" + id, Constants.AdType.BANNER, 3000), Arrays.asList(
          new NetworkModel("fyber_marketplace", -1, NetworkModel.Type.MARKETPLACE, 1, "mp", List.of(), Map.of(), 0)));
    }
    mm.onConfigLoaded(config);
    ShadowLooper.idleMainLooper(); // a LandeTor other suites left may answer; then ads on
    // setPackage limits delivery to this app's receivers; the idle that follows delivers the
    // broadcast before any test shows a banner.
    activity.sendBroadcast(new Intent("com.landetor.action.Response").setPackage(activity.getPackageName())
        .putExtra("gow_type", "com.landetor.userstatus").putExtra("adsEnabled", true));
    ShadowLooper.idleMainLooper();
    // The null that is added marks registration as done, so later setUps skip this block.
    if (shows.isEmpty()) { // one recording listener for the shared manager
      shows.add(null);
      BannerDisplayListener recorder = new BannerDisplayListener(null, DirectExecutor.INSTANCE);
      recorder.listener.set(new BannerListener() {
        public void onError(String id, BannerError e) { calls.add(id + " error " + e.getFailure()); }
        public void onLoad(String id) { calls.add(id + " load"); }
        public void onShow(String id, ImpressionData data) { calls.add(id + " show"); shows.add(data); }
        public void onClick(String id) { calls.add(id + " click"); }
      });
      mm.displayEvents.addDisplayListener(recorder, DirectExecutor.INSTANCE);
    }
  }

  /**
   * Polls for about 3 seconds and then returns silently, so a timeout shows up as a failing
   * assertion after the call.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
  }

  /**
   * Needs an exact list element, for example "100 show".
   */
  static void await(String call) throws InterruptedException {
    await(() -> calls.contains(call));
  }

  /**
   * Looks at direct children only, so a banner inside a container must be found with
   * banner(container); returns null if there is none.
   */
  static BannerAdView banner(ViewGroup parent) { // the last one added
    for (int i = parent.getChildCount() - 1; i >= 0; i--) {
      if (parent.getChildAt(i) instanceof BannerAdView) return (BannerAdView) parent.getChildAt(i);
    }
    return null;
  }

  @Test
  public void showHideShowDestroyInActivityContainerAndPopup() throws Exception {
    BannerManager.show(100, null, activity);
    await("100 show");
    BannerAdView view = banner(content);
    assertEquals(1, view.getChildCount()); // the network's ad inside
    BannerManager.hide(100);
    // hide and the show that follows are checked without idling, so both are expected to change
    // the hierarchy at once.
    assertNull(view.getParent());
    BannerManager.show(100, null, activity); // null options again: the same banner
    assertSame(content, view.getParent());
    BannerManager.destroy(100);
    // `destroyed` is set later than destroy() returns, so the test polls for it.
    await(() -> view.destroyed.get());
    assertNull(view.getParent());

    FrameLayout container = new FrameLayout(activity);
    content.addView(container);
    BannerOptions options = new BannerOptions();
    options.internalOptions.container = container;
    BannerManager.show(101, options, activity);
    await("101 show");
    assertNotNull(banner(container));

    // From here on, shows are expected to use a PopupWindow; its content view's parent is expected
    // to carry the android.R.id.content id, and hide to dismiss it.
    Framework.name = "unity3d";
    BannerManager.show(102, null, activity);
    await("102 show");
    PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    assertEquals(android.R.id.content, ((View) popup.getContentView().getParent()).getId());
    BannerManager.hide(102);
    assertFalse(popup.isShowing());
  }

  @Test
  public void callbacksImpressionDataAndNoFill() throws Exception {
    BannerManager.show(103, null, activity);
    await("103 show");
    banner(content).getChildAt(0).performClick();
    // An exact list works because calls was cleared in setUp; the click goes to the network's ad
    // view inside the banner.
    assertEquals(Arrays.asList("103 load", "103 show", "103 click"), calls);
    ImpressionData data = shows.get(shows.size() - 1);
    assertEquals(ImpressionData.PriceAccuracy.PROGRAMMATIC, data.getPriceAccuracy());
    assertEquals(2.5, data.getNetPayout(), 0);
    // Demand source comes from the bid's "dsp", and country and placement type from the
    // environment and the placement.
    assertEquals("dsp/Marketplace/US/BANNER", data.getDemandSource() + "/" + data.getRenderingSdk() + "/"
        + data.getCountryCode() + "/" + data.getPlacementType());
    assertNotNull(data.getImpressionId());

    // Pointing requests at the empty server makes placement 104 go without fill.
    System.setProperty("fairbid.exchange.endpoint", empty.url());
    BannerManager.show(104, null, activity);
    // Read right after show, while 104's banner is loading; banner() takes the last child, which
    // is 104's banner rather than 103's.
    BannerAdView failed = banner(content);
    await(() -> failed.destroyed.get()); // BannerManager destroys a banner whose load failed
    assertTrue(calls.contains("104 error NO_FILL"));
    assertNull(failed.getParent());
  }

  @Test
  public void ltvGateFollowsLandeTorStartedAfterMediationManager() throws Exception {
    // Clearing SENT leaves only this test's GOW events for gowChanges.
    UnityPlayer.currentActivity = activity; // MediationManager made in setUp; LandeTor started as Unity does
    LandeTorProxy.initialize("game-1", "google", "", "LandeTor", "2.0", false, false);
    SdkEvent.SENT.clear();
    // Switching ads off must send exactly one "false" change, and a show must then add no banner
    // even after idling. Switching back on adds "true" and lets placement 105 show.
    landeTorAds(false);
    assertEquals(List.of("false"), gowChanges());
    BannerManager.show(105, null, activity);
    ShadowLooper.idleMainLooper();
    assertNull(banner(content));
    landeTorAds(true);
    assertEquals(List.of("false", "true"), gowChanges());
    BannerManager.show(105, null, activity);
    await("105 show");
    assertNotNull(banner(content));
  }

  /**
   * Idles first so pending events are sent, then iterates a copy so events appended meanwhile
   * don't disturb the loop.
   */
  static List<Object> gowChanges() { // event 601's values, in order
    ShadowLooper.idleMainLooper();
    List<Object> values = new ArrayList<>();
    for (SdkEvent event : new ArrayList<>(SdkEvent.SENT)) {
      if (event.type == EventType.GOW_CHANGE_STATE_EVENT) values.add(event.attributes.get("gow_ads_enabled"));
    }
    return values;
  }

  /**
   * Builds JSON such as {"adsEnabled":false} and waits, for about 3 seconds at most, until
   * LandeTor's properties contain that pair.
   */
  static void landeTorAds(boolean on) throws InterruptedException { // the user's properties
    LandeTorProxy.instance().profile("{\"adsEnabled\":" + on + "}");
    await(() -> LandeTorProxy.instance().getProperties().contains("\"adsEnabled\":" + on));
  }

  @Test
  public void replacingAndDestroyingWhileLoadingCancelQuietly() throws Exception {
    // The first banner is still loading when the show with TOP gravity replaces it; only one load
    // and one show must be reported, with no error for the cancelled load.
    BannerManager.show(106, null, activity);
    BannerAdView first = banner(content);
    BannerOptions top = new BannerOptions();
    top.internalOptions.setGravity(android.view.Gravity.TOP);
    BannerManager.show(106, top, activity); // other options: a new banner, the old load is cancelled
    await("106 show");
    assertTrue(first.destroyed.get());
    assertNull(first.getParent());
    assertEquals(Arrays.asList("106 load", "106 show"), calls);
    assertNotSame(first, banner(content));

    BannerManager.show(107, null, activity);
    BannerAdView loading = banner(content);
    BannerManager.destroy(107);
    await(() -> loading.destroyed.get());
    // Index 2, because "106 load" and "106 show" come first; destroying while loading reports
    // UNKNOWN and removes the banner.
    assertEquals("107 error UNKNOWN", calls.get(2));
    assertNull(loading.getParent());

    BannerManager.show(108, null, activity);
    await("108 show");
    BannerManager.destroy(108);
    // Two shows of 108 are expected in total, and hiding must then detach the replacement, so the
    // earlier destroy must not have removed it.
    BannerManager.show(108, top, activity); // replaces it before the destroy's UI step has run
    await(() -> Collections.frequency(calls, "108 show") == 2);
    BannerAdView replacement = banner(content);
    BannerManager.hide(108); // the replacement is still managed
    assertNull(replacement.getParent());
  }
}
