/*
 * Places a banner on screen in three steps: prepare, attach to an activity, and detach.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;

public interface BannerAttacher {

  void prepare(AdBanner banner);

  void attach(AdBanner banner, Activity activity);

  void detach(AdBanner banner);
}
