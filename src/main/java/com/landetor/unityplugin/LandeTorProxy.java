/*
 * Lets Unity drive the LandeTor SDK through one shared proxy and sends SDK events back as strings.
 * initialize must run first: it stores the target GameObject name and the activity, then starts
 * the SDK on the UI thread with the proxy as its listener. The API methods turn Unity's string
 * arguments into numbers or booleans and pass them on. Each listener callback turns the SDK
 * objects into JSON or plain strings and sends them to the GameObject. Experiment start decisions
 * go back and forth: Unity's reply arrives through receiveResult, which both stores it for
 * UnitySendMessageExtension and passes it to the SDK as the delayed answer.
 */
package com.landetor.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.landetor.sdk.Experiment;
import com.landetor.sdk.LandeTor;
import com.landetor.sdk.LandeTorListener;
import com.landetor.sdk.L;
import com.landetor.sdk.SpecialOffer;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Bridge between the LandeTor SDK and Unity: forwards Unity calls to the SDK and relays SDK
 * listener events to a named Unity GameObject via UnitySendMessage.
 */
public class LandeTorProxy implements LandeTorListener {

    static final String DATA_AD_ENABLED = "adsEnabled";
    /**
     * The broadcast action and the extra key shared by the test broadcasts; MSG_TYPE carries one
     * of the BR_ request values below.
     */
    static final String GOW_ACTION = "com.landetor.action.Message";
    static final String MSG_TYPE = "gow_type";
    static final String BR_GOW_INITSTATUS_REQUEST = "com.landetor.initstatus.request";
    static final String BR_GOW_INIT_FINISHED = "com.landetor.initfinish";
    static final String BR_GOW_USERSTATUS_REQUEST = "com.landetor.userstatus.request";
    static final String BR_GOW_USER_STATUS = "com.landetor.userstatus";
    static final String BR_GOW_ADSHOW_REQUEST = "com.landetor.ad.show.request";

    private static final String TAG = "LandeTorProxy";
    /**
     * Shared proxy, created on the first call to instance() and passed to the SDK as its listener.
     */
    static LandeTorProxy INSTANCE;
    /**
     * Set only in initialize, so the test broadcast methods need initialize to have run first.
     */
    private static Activity activity;

    public static LandeTorProxy instance() {
        if (INSTANCE == null)
            INSTANCE = new LandeTorProxy();
        return INSTANCE;
    }

    /**
     * Target GameObject for every UnitySendMessage call; it stays null until initialize sets it.
     */
    static private String listenerName;

    public static void initialize(final String gameID, final String store,
                                  final String androidProjectID,
                                  final String unityGameObjectName,
                                  final String SdkVersion,
                                  final boolean debugMode,
                                  final boolean nonPersonal) {

        // Set before the log calls below so they follow the requested debug mode.
        L.isDebug = debugMode;
        L.i(TAG, "initialize unity proxy");
        L.i(TAG, "Listener name: " + unityGameObjectName);
        L.i(TAG, "GameID: " + gameID);
        L.i(TAG, "Android Project iD: " + androidProjectID);
        L.i(TAG, "Store: " + store);
        L.i(TAG, "NonPersonal: " + nonPersonal);

        listenerName = unityGameObjectName;

        // Taken from Unity's current activity; the SDK init and the test broadcasts both use this
        // activity.
        activity = UnityPlayer.currentActivity;
        LandeTor.platform = "unity";
        LandeTor.VERSION = SdkVersion;
        // SDK init is posted to the UI thread, so initialize returns before the SDK is ready;
        // onInitialized reports completion to Unity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LandeTor.Init(activity, gameID, store, instance(), nonPersonal);
                // Turns on the delayed experiment-start answer, which receiveResult later supplies
                // through setDelayedExperimentStartAnswer.
                LandeTor.getInstance().setCanExperimentStartDelay(true);
                // An empty string skips setting the project ID; a null argument would throw here
                // on the UI thread.
                if (!androidProjectID.isEmpty())
                    LandeTor.SetAndroidProjectID(androidProjectID);
            }
        });
    }

    //#region API

    public void showAd() {
        LandeTor.ShowAd();
    }

    public boolean isAdLoaded() {
        return LandeTor.IsAdLoaded();
    }

    /**
     * Returns the experiment's saved JSON, or an empty string when there is no current experiment.
     */
    public String GetCurrentExperiment() {
        Experiment experiment = LandeTor.GetCurrentExperiment();
        if (experiment != null) {
            return experiment.save().toString();
        }
        return "";
    }

    public void loadAd() {
        LandeTor.LoadAd();
    }

    public void setPushNotificationsEnable(String enable) {
        // Only the exact lowercase "true" enables: "True" or "1" disable, and null throws.
        boolean enabled = enable.equals("true");
        L.i(TAG, "setPushNotificationsEnable:  " + Boolean.toString(enabled));
        LandeTor.SetPushNotificationsEnable(enabled);
    }

    public void reportError(String format, String parameter) {
        L.i(TAG, "reportError:  " + format + " " + parameter);
        LandeTor.ReportError(format, parameter);
    }

    public void acquire(String currency, long amount, String source, long balance, String tag) {
        L.i(TAG, "acquire " + currency + " " + amount + " " + source + "  " + tag);
        LandeTor.Acquire(currency, amount, source, balance, tag);
    }

    public void converting(String fromCurrency, String toCurrency) {
        L.i(TAG, "converting: " + fromCurrency + " \nplace: " + toCurrency);
        LandeTor.Converting(fromCurrency, toCurrency);
    }

    public void consume(String currency, long amount, String source, long balance, String tag) {
        L.i(TAG, "consume " + currency + " " + amount + " " + source + " " + tag);
        LandeTor.Consume(currency, amount, source, balance, tag);
    }

    public void profile(String profile) {
        L.i(TAG, "profile: " + profile);
        LandeTor.Profile(profile);
    }

    public void updateToken(String token, String tokenType) {
        L.i(TAG, "updateToken: " + tokenType + " " + token);
        LandeTor.UpdateToken(token, tokenType);
    }

    /**
     * The amount arrives as text; "1.99" becomes 1.99, while "abc" prints a stack trace and the
     * purchase is not reported.
     */
    public void purchase(String productId, String currency, String amount) {
        double cost = 0;
        try {
            cost = Double.parseDouble(amount);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        LandeTor.Purchase(productId, currency, cost);
    }

    /**
     * Boolean.parseBoolean accepts "true" in any case; any other value, null included, means not
     * sandbox.
     */
    public void purchase(String productId, String currency, String amount, String receipt, String key, String sandBox) {
        double cost = 0;
        try {
            cost = Double.parseDouble(amount);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        LandeTor.Purchase(productId, currency, cost, receipt, key, Boolean.parseBoolean(sandBox));
    }

    /**
     * An unparsable price stops the call after the stack trace, so the SDK never gets the
     * purchase.
     */
    public void inAppPurchased(String product, String price, String currency, String signature, String data) {
        L.i(TAG, "inAppPurchased: " + product + " " + price + " " + currency + " " + signature + " " + data);
        double purchasePrice = 0;
        try {
            purchasePrice = Double.parseDouble(price);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        LandeTor.InAppPurchased(product, purchasePrice, currency, signature, data);
    }

    public void pushReacted(String id) {
        L.i(TAG, "pushReacted: " + id);

        LandeTor.PushReacted(id);
    }

    public String getServerTime() {
        // The server time is sent as a decimal string so Unity gets a plain string.
        return String.valueOf(LandeTor.GetServerTime());
    }

    public String getProperties() {
        JSONObject prop = LandeTor.GetProperties();
        // With no properties, Unity gets an empty JSON object rather than null.
        if (prop == null)
            return "{}";

        return prop.toString();
    }
    //#endregion

    //region Callback method


    //region callbacks

    void unityCallOnPushDelivered(String offerProductName, String campaignName, String title, String msg) {
        L.i(TAG, "unityCallOnPushDelivered " + campaignName + "  " + title + "  " + msg);
        // Packs the push fields into JSON under short keys ("camp", "title", "message",
        // "offerProduct") for the Unity side to read.
        JSONObject config = new JSONObject();
        try {
            config.put("camp", campaignName);
            config.put("title", title);
            config.put("message", msg);
            config.put("offerProduct", offerProductName);
            // Sent inside the try, so if building the JSON fails nothing is sent.
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPushDelivered", config.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void unityCallOnInitialized() {
        L.i(TAG, "unityCallOnInitialized");
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnInitialized", "");
    }

    void unityCallOnSpecialOfferAppeared(String offerStr) {
        L.i(TAG, "unityCallOnSpecialOfferAppeared " + offerStr);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferAppeared", offerStr);
    }

    void unityCallOnSpecialOfferDisappeared(String offerStr) {
        L.i(TAG, "unityCallOnSpecialOfferDisappeared " + offerStr);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferDisappeared", offerStr);
    }

    void unityCallOnFutureSpecialOfferAppeared(String offerStr) {
        L.i(TAG, "unityCallOnFutureSpecialOfferAppeared " + offerStr);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnFutureSpecialOfferAppeared", offerStr);
    }

    void unityCallOnPurchaseVerified(String product, String verifyData) {
        L.i(TAG, "unityCallOnPurchaseVerified " + verifyData + "  " + product);
        JSONObject config = new JSONObject();
        try {
            // The receipt ID is sent under "transactionID" and the validation result under
            // "verifyState".
            config.put("transactionID", product);
            config.put("verifyState", verifyData);
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPurchaseVerified", config.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void unityCallOnConnected(boolean connectionStatus) {
        L.i(TAG, "unityCallOnConnected " + Boolean.toString(connectionStatus));
        try {
            // The status goes over as the string "true" or "false".
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnConnected", Boolean.toString(connectionStatus));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void unityCallOnAdLoaded() {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoaded", "");
    }

    void unityCallOnAdLoadFailed() {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoadFailed", "");
    }

    void unityCallOnAddClosed() {
        // Sends the ad-closed event under the Unity method name Internal_OnAdClosed.
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdClosed", "");
    }

    void unityCallOnExperimentEnded(String experimentID) {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnExperimentEnded", experimentID);
    }

    boolean unityCallCanStartExperiment(String experimentJSON) {
        Log.i(TAG, "unityCallCanStartExperiment: " + experimentJSON);
        // Boolean.valueOf returns true only for "true" in any case; any other reply, null
        // included, means the experiment may not start.
        return Boolean.valueOf(UnitySendMessageExtension("Internal_CanStartExperiment", experimentJSON));
    }

    /**
     * Sends the message, then reads and clears _unityMethodResult; the value returned is whatever
     * receiveResult stored before the read.
     */
    public String UnitySendMessageExtension(String method, String message) {
        UnityPlayer.UnitySendMessage(listenerName, method, message);

        String _lastUnityResultData = _unityMethodResult;
        // Cleared after reading so a later call cannot return an old answer.
        this._unityMethodResult = "";
        Log.i(TAG, "UnitySendMessageExtension: " + method + " with result:" + _lastUnityResultData);

        return _lastUnityResultData;
    }
    //endregion

    private String _unityMethodResult;

    //region receive callbacks
    void receiveResult(String result) {
        // Stores the reply for UnitySendMessageExtension and also passes the parsed boolean
        // straight to the SDK, so the SDK gets the answer whatever that read returned.
        this._unityMethodResult = result;
        Log.i(TAG, "receiveResult: " + result);

        boolean answerExperiment = Boolean.valueOf(result);
        LandeTor.getInstance().setDelayedExperimentStartAnswer(answerExperiment);
    }
    //endregion

    //endregion

    //#region LISTENER CALLBACKs

    String specialOfferToString(SpecialOffer offer) {
        // Builds the offer JSON, with dates as epoch milliseconds and customValues under "custom";
        // any failure, such as a null date, returns "{}".
        JSONObject config = new JSONObject();

        try {
            config.put("camp", offer.campaign);
            config.put("countFactor", offer.countFactor);
            config.put("priceFactor", offer.priceFactor);
            config.put("finishedAt", offer.finishedAt.getTime());
            config.put("activatedAt", offer.activatedAt.getTime());
            config.put("product", offer.product);
            config.put("payload", offer.payload);
            config.put("redeemable", offer.redeemable);

            JSONObject custom = new JSONObject();
            // Copies the custom values one entry at a time into their own object.
            for (Map.Entry<String, Object> ent : offer.customValues.entrySet())
                custom.put(ent.getKey(), ent.getValue());
            config.put("custom", custom);
            return config.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "{}";
        }
    }

    @Override
    public void onPushDelivered(SpecialOffer offer, String campaign, String title, String text) {
        // A null offer is sent as an empty product name, so the other push fields still reach
        // Unity.
        unityCallOnPushDelivered(offer != null ? offer.product : "", campaign, title, text);
    }

    @Override
    public void onPurchaseVerified(String receiptId, String validationResult) {
        unityCallOnPurchaseVerified(receiptId, validationResult);
    }

    @Override
    public void onConnected(boolean status) {
        unityCallOnConnected(status);
    }

    @Override
    public void onInitialized() {
        unityCallOnInitialized();
    }

    @Override
    public void onSpecialOfferAppeared(SpecialOffer offer) {
        unityCallOnSpecialOfferAppeared(specialOfferToString(offer));
    }

    @Override
    public void onSpecialOfferDisappeared(SpecialOffer offer) {
        // Unlike the appeared events, only the product name is sent, not the full offer JSON.
        unityCallOnSpecialOfferDisappeared(offer.product);
    }

    @Override
    public void onFutureSpecialOfferAppeared(SpecialOffer offer) {
        unityCallOnFutureSpecialOfferAppeared(specialOfferToString(offer));
    }

    @Override
    public void onAdLoaded() {
        unityCallOnAdLoaded();
    }

    @Override
    public void onAdLoadFailed() {
        unityCallOnAdLoadFailed();
    }

    @Override
    public void onAdClosed() {
        unityCallOnAddClosed();
    }

    @Override
    public boolean CanStartExperiment(Experiment experiment) {
        // The experiment is sent to Unity as its saved JSON, and the boolean that comes back is
        // returned to the SDK.
        String experimentJSON = experiment.save().toString();
        Log.i(TAG, "CanStartExperiment: " + experimentJSON);
        boolean result = unityCallCanStartExperiment(experimentJSON);

        return result;
    }

    @Override
    public void OnExperimentEnded(Experiment experiment) {
        // The ended event sends the full experiment JSON, not just an ID.
        unityCallOnExperimentEnded(experiment.save().toString());
    }
    //#endregion

    //region Test messages
    public void test_BroadcastInitRequest() {
        Intent bI = new Intent();
        // setPackage keeps the broadcast inside this app's own package.
        bI.setPackage(activity.getPackageName());
        bI.setAction(GOW_ACTION);
        bI.putExtra(MSG_TYPE, BR_GOW_INITSTATUS_REQUEST);
        activity.sendBroadcast(bI);
    }

    public void test_BroadcastUserStatusRequest() {
        Intent bI = new Intent();
        bI.setPackage(activity.getPackageName());
        bI.setAction(GOW_ACTION);
        bI.putExtra(MSG_TYPE, BR_GOW_USERSTATUS_REQUEST);
        activity.sendBroadcast(bI);
    }

    public void test_BroadcastShowAdRequest() {
        // Builds a random ad-show request for testing. Each later check that hits overwrites type,
        // so the last hit wins: if the interstitial and rewarded draws both hit and the
        // incentivized draw misses, type ends as "rewarded".
        Random rnd = new Random();

        String format = "predicted";
        // nextInt may be negative, but an even negative value still gives remainder 0, so each
        // format comes up about half the time.
        if (rnd.nextInt() % 2 == 0)
            format = "programmatic";

        String type = "banner";
        if (rnd.nextInt() % 3 == 0)
            type = "interstitial";

        if (rnd.nextInt() % 3 == 0)
            type = "video";

        if (rnd.nextInt() % 4 == 0)
            type = "rewarded";

        if (rnd.nextInt() % 4 == 0)
            type = "incentivized";

        Intent bI = new Intent();
        bI.setPackage(activity.getPackageName());
        bI.setAction(GOW_ACTION);
        bI.putExtra(MSG_TYPE, BR_GOW_ADSHOW_REQUEST);
        // The price is fixed at 0.05 for every test request.
        bI.putExtra("price", 0.05d);
        // The "type" extra carries the format (predicted or programmatic) and "adUnitType" carries
        // the unit type.
        bI.putExtra("type", format);
        bI.putExtra("adUnitType", type);

        activity.sendBroadcast(bI);
    }
    //endregion
}
