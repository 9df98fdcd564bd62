package com.fyber.fairbid.mediation.handler;

import android.content.Context;
import android.content.Intent;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;

/**
 * Gates banners on the user's ads state as LandeTor reports it. It is enabled when the app has
 * LandeTor's receiver; it then asks for the user's status, and LTVProviderReceiver records the
 * answer in adsEnabled.
 */
public final class LTVProviderHandler {

  final ContextReference contextReference;
  /**
   * Fixed at construction, so a receiver that appears later does not turn the gate on.
   */
  final boolean enabled;
  // Ads count as enabled until LandeTor reports otherwise, like a reply without the extra.
  volatile boolean adsEnabled = true;

  public LTVProviderHandler(ContextReference contextReference) {
    this.contextReference = contextReference;
    Context app = contextReference.getApp();
    // Addressed to this app's own package, so only a receiver inside the app can answer.
    Intent request = new Intent("com.landetor.action.Message")
        .setPackage(app.getPackageName())
        .putExtra("gow_type", "com.landetor.userstatus.request");
    // Without LandeTor's receiver no answer can come, so the gate stays open.
    enabled = !app.getPackageManager().queryBroadcastReceivers(request, 0).isEmpty();
    if (enabled) {
      Logger.debug("LTVProviderHandler - requesting the user status");
      // Sent once per handler. The answer arrives later, so isReady returns true until it does.
      app.sendBroadcast(request);
    }
  }

  /**
   * True unless LandeTor has reported ads off for the user; before any answer banners may show.
   */
  public final boolean isReady() {
    return !enabled || adsEnabled;
  }
}
