/*
 * Robolectric tests that pin down several ad SDK rules: the length limit on rewarded custom
 * parameters, per-ad-type lookup in the adapter registry, notch checks on a plain activity, and
 * how impression data picks its price accuracy and fields from the model type and payout.
 */
package com.fyber.fairbid.ads;

import static com.fyber.fairbid.ads.ImpressionData.PriceAccuracy.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.fyber.fairbid.adapters.SampleNetworkAdapter;
import com.fyber.fairbid.ads.impression.NetworkImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.notch.NotchUtils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.adapter.AdapterNetworkRegistry;
import com.fyber.fairbid.mediation.display.DisplayResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

  /**
   * A 4095-character value under key "k" is kept. Raising it to 4096 makes the getter return an
   * empty map, and ShadowLog must hold a line naming the limit.
   */
  @Test
  public void customParametersKeepUpTo4096Characters() {
    RewardedOptions options = new RewardedOptions();
    Map<String, String> params = new HashMap<>();
    params.put("k", "v".repeat(4095));
    options.setCustomParameters(params);
    assertEquals(params, options.getCustomParameters());
    params.put("k", "v".repeat(4096));
    options.setCustomParameters(params);
    assertTrue(options.getCustomParameters().isEmpty());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("exceeded the limit of 4096")));
  }

  @Test
  public void registryAnswersPerAdTypeAndNoNotch() {
    AdapterNetworkRegistry registry = new AdapterNetworkRegistry();
    registry.rewardedNetworks.add("r");
    registry.interstitialNetworks.add("i");
    registry.bannerNetworks.add("b");
    assertEquals(Set.of("r"), registry.getNetworksFor(AdType.REWARDED));
    // Several ad types give the union of their sets, and UNKNOWN gives an empty set.
    assertEquals(Set.of("r", "i", "b"), registry.getNetworksFor(AdType.REWARDED, AdType.INTERSTITIAL, AdType.BANNER));
    assertTrue(registry.getNetworksFor(AdType.UNKNOWN).isEmpty());

    // The activity is built through setup(), and the test expects no notch and a size array of two
    // zeros.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertFalse(NotchUtils.hasNotch(activity));
    assertArrayEquals(new int[]{0, 0}, NotchUtils.getNotchSize(activity));
  }

  /**
   * Builds banner impression data whose model and pricing value both carry payout, with demand
   * source "src" and impression id "imp". Setting undisclosed picks createUndisclosed instead of
   * create.
   */
  static ImpressionData impression(int type, double payout, boolean undisclosed) {
    DisplayOptions.Builder options = DisplayOptions.builder(AdType.BANNER);
    options.networkModel = new NetworkModel("s", 9, type, 1, "p", List.of(), Map.of(), payout);
    NetworkResult result = new NetworkResult.Builder(
        new DisplayResult(null, new SampleNetworkAdapter("s"), options.build()), new FetchResult())
        .setPricingValue(payout).setDemandSource("src").setImpressionId("imp").build();
    return undisclosed ? NetworkImpressionData.createUndisclosed(result) : NetworkImpressionData.create(result);
  }

  @Test
  public void impressionAccuracyFollowsPayoutAndModelType() {
    // MediationManager is created with the test application before any impression is built.
    MediationManager.create(RuntimeEnvironment.getApplication());
    ImpressionData tmn = impression(NetworkModel.Type.TMN, 1.5, false);
    assertEquals(PREDICTED, tmn.getPriceAccuracy());
    // The expected text traces each getter: payout 1.5, USD, source "src", rendering SDK "Sample"
    // at 1.0.0, instance 9, BANNER, country US and impression "imp".
    assertEquals("1.5 USD src Sample s 1.0.0 9 BANNER US imp", tmn.getNetPayout() + " " + tmn.getCurrency() + " "
        + tmn.getDemandSource() + " " + tmn.getRenderingSdk() + " " + tmn.getRenderingSdkVersion() + " "
        + tmn.getNetworkInstanceId() + " " + tmn.getPlacementType() + " " + tmn.getCountryCode() + " "
        + tmn.getImpressionId());
    // The same TMN model with payout 0 is reported as UNDISCLOSED instead of PREDICTED.
    assertEquals(UNDISCLOSED, impression(NetworkModel.Type.TMN, 0, false).getPriceAccuracy());
    ImpressionData pmn = impression(NetworkModel.Type.PMN, 2, false);
    assertEquals(PROGRAMMATIC + " 9", pmn.getPriceAccuracy() + " " + pmn.getNetworkInstanceId());
    ImpressionData exchange = impression(NetworkModel.Type.MARKETPLACE, 2, false);
    // A MARKETPLACE model is PROGRAMMATIC like PMN, but its network instance id is null, which
    // string concatenation prints as "null".
    assertEquals(PROGRAMMATIC + " null", exchange.getPriceAccuracy() + " " + exchange.getNetworkInstanceId());
    ImpressionData hidden = impression(NetworkModel.Type.PMN, 2, true);
    // createUndisclosed reports UNDISCLOSED and a net payout of 0.0, although the model payout is
    // 2.
    assertEquals(UNDISCLOSED + " 0.0", hidden.getPriceAccuracy() + " " + hidden.getNetPayout());
  }
}
