/*
 * Answers in-app request broadcasts and sends replies back. onReceive reads the request kind from
 * the gow_type extra and handles three kinds. An init-status request gets an init-finished
 * broadcast in reply. An ad-show request passes the ad's price, platform, type and unit type to
 * LandeTor.extAdAction. A user-status request gets a reply carrying the adsEnabled flag. Both
 * reply helpers build an intent with the shared response action, limit it to the app's own package
 * and send it through Broadcast.
 */
package com.landetor.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;

import org.json.JSONObject;

public class GOWBroadcast extends BroadcastReceiver {
    static final String TAG = "GOWBroadcast";

    //RECEIVE
    static final String BR_GOW_INITSTATUS_REQUEST = "com.landetor.initstatus.request";
    static final String BR_GOW_ADSHOW_REQUEST = "com.landetor.ad.show.request";
    static final String BR_GOW_USERSTATUS_REQUEST = "com.landetor.userstatus.request";

    //SEND
    static final String BROADCAST_MESSAGE_ACTION = "com.landetor.action.Response";
    static final String BR_GOW_INIT_FINISHED = "com.landetor.initfinish";
    static final String BR_GOW_USER_STATUS = "com.landetor.userstatus";
    static final String DATA_AD_ENABLED = "adsEnabled";


    //ADSHOW
    static final String DATA_AD_PRICE = "price";
    static final String DATA_AD_UNIT_TYPE = "adUnitType";
    static final String DATA_AD_TYPE = "type";
    static final String DATA_AD_PLATFORM = "adPlatform";

    /**
     * Extra key holding the request or reply kind; incoming requests and outgoing replies both use
     * it.
     */
    static final String MSG_TYPE = "gow_type";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            L.d(TAG, "INTERNAL OnBroadcastReceive:" + intent.toString());

            // A missing extras bundle or gow_type extra throws here or at the first equals below;
            // the catch at the end prints it and the broadcast is ignored.
            String gow_type = intent.getExtras().getString(MSG_TYPE);

            // The three request kinds are distinct strings, so at most one of these checks matches
            // a given intent.
            if (gow_type.equals(BR_GOW_INITSTATUS_REQUEST)) {
                // No reply is sent while the SDK is not yet initialized.
                if (LandeTor.IsSdkInitalized()) BroadcastSDKInitFinish(context);
            }

            if (gow_type.equals(BR_GOW_ADSHOW_REQUEST)) {
                // Bundle.getDouble returns 0.0 when the price extra is absent, so a request
                // without a price passes a price of 0.0.
                Double price = intent.getExtras().getDouble(DATA_AD_PRICE);
                String type = intent.getExtras().getString(DATA_AD_TYPE);
                String unitType = intent.getExtras().getString(DATA_AD_UNIT_TYPE);
                String platform = intent.getExtras().getString(DATA_AD_PLATFORM);

                // A missing or empty platform extra falls back to a fixed platform name.
                if (platform == null || platform.isEmpty()) platform = "fyber";

                if (LandeTor.IsSdkInitalized())
                    LandeTor.getInstance().extAdAction(price, platform, type, unitType);
            }

            if (gow_type.equals(BR_GOW_USERSTATUS_REQUEST)) {
                // Unlike the other two kinds, this one does not wait for SDK initialization;
                // BroadcastUserStatus only checks that an instance exists.
                BroadcastUserStatus(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void Broadcast(Context context, Intent i) {
        context.sendBroadcast(i);

    }

    public static void BroadcastUserStatus(Context context) {
        try {

            if (LandeTor.getInstance() == null) {
                Log.w(TAG, "BroadcastUserStatus: LandeTor instance is null");
                return;
            }

            JSONObject properties = LandeTor.GetProperties();

            // Without an adsEnabled property no reply is sent at all.
            if (!properties.has(DATA_AD_ENABLED)) return;
            boolean adsenabled = properties.getBoolean(DATA_AD_ENABLED);

            Intent i = new Intent();
            // setPackage restricts delivery to receivers in this app's own package.
            i.setPackage(context.getPackageName());
            i.setAction(BROADCAST_MESSAGE_ACTION);
            i.putExtra(MSG_TYPE, BR_GOW_USER_STATUS);
            i.putExtra(DATA_AD_ENABLED, adsenabled);
            Broadcast(context, i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void BroadcastSDKInitFinish(Context context) {
        try {
            Intent i = new Intent();
            i.setPackage(context.getPackageName());
            i.setAction(BROADCAST_MESSAGE_ACTION);
            i.putExtra(MSG_TYPE, BR_GOW_INIT_FINISHED);

            Broadcast(context, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
