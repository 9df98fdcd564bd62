/*
 * Broadcast receiver that passes an ads-enabled flag to the mediation manager's LTV provider
 * handler. It acts only when the manager and its handler exist and the intent targets the app's
 * own package. The adsEnabled extra defaults to true when it is absent. When the handler is
 * enabled and the flag differs from the stored value, the receiver sends a GOW change-state SDK
 * event carrying the new value and then stores it.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.events.SdkEvent;

public class LTVProviderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MediationManager.getInstance() != null &&
                MediationManager.getInstance().ltvProviderHandler != null) {
            LTVProviderHandler ltvProviderHandler = MediationManager.getInstance().ltvProviderHandler;
            // 仅处理发给本应用包的广播
            if (ltvProviderHandler.contextReference.getApp() != null && intent != null
                    && intent.getPackage() != null
                    && ltvProviderHandler.contextReference.getApp().getPackageName() != null
                    && intent.getPackage().equals(ltvProviderHandler.contextReference.getApp().getPackageName())) {
                boolean adsEnabled = intent.getBooleanExtra("adsEnabled", true);
                Logger.debug(String.format("%s -  onReceive: isAdsEnabled %s", "LTVProviderHandler",
                        adsEnabled));
                // A disabled handler or an unchanged value produces no event, so repeated
                // broadcasts of the same flag cause nothing beyond the debug log.
                if (ltvProviderHandler.enabled && ltvProviderHandler.adsEnabled != adsEnabled) {
                    // This logs the stored value before it is overwritten below, so it shows the
                    // previous state.
                    Logger.debug(String.format("%s - setAdServiceAvailable: GOW is changed to %s", "LTVProviderHandler",
                            ltvProviderHandler.adsEnabled));
                    Logger.debug(String.format("%s - Firing event 601 - GOW - isAdServiceAvailable : %s",
                            "LTVProviderHandler", adsEnabled));
                    new SdkEvent.Builder(EventType.GOW_CHANGE_STATE_EVENT, null, null)
                            .withAttributes(new SdkEvent.Attributes().put("gow_ads_enabled", String.valueOf(adsEnabled)))
                            .send();
                    ltvProviderHandler.adsEnabled = adsEnabled;
                }
            }
        }
    }
}
