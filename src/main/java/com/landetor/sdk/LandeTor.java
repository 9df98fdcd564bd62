package com.landetor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landetor.sdk.broadcast.GOWBroadcast;
import com.landetor.sdk.protocol.SpecialOfferData;
import com.landetor.sdk.protocol.commands.AcquireCommand;
import com.landetor.sdk.protocol.commands.AdvActionCommand;
import com.landetor.sdk.protocol.commands.Command;
import com.landetor.sdk.protocol.commands.CommandFactory;
import com.landetor.sdk.protocol.commands.ConsumeCommand;
import com.landetor.sdk.protocol.commands.ConvertingCommand;
import com.landetor.sdk.protocol.commands.ErrorCommand;
import com.landetor.sdk.protocol.commands.ExtAdActionCommand;
import com.landetor.sdk.protocol.commands.LoginCommand;
import com.landetor.sdk.protocol.commands.ProfileCommand;
import com.landetor.sdk.protocol.commands.PurchaseCommand;
import com.landetor.sdk.protocol.commands.PushDeliveredCommand;
import com.landetor.sdk.protocol.commands.PushReactedCommand;
import com.landetor.sdk.protocol.commands.ReceiptCommand;
import com.landetor.sdk.protocol.commands.TokenCommand;
import com.landetor.sdk.util.DelayedNofification;
import com.landetor.sdk.util.GOWGCMService;
import com.landetor.sdk.util.net.HTTPAsyncTask;
import com.landetor.sdk.util.net.HTTPListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK: a static facade over one instance created by Init. Events become commands that are
 * kept until the server has answered them, so unsent ones survive a restart. Every answer of the
 * server carries its time, the user's properties, the offers and experiments it holds for the game
 * and the result of each receipt sent.
 */
public class LandeTor {
    private static final String TAG = "LandeTor";
    private static final String PREFS = "landetor";
    private static final String PREF_USER = "user";
    private static final String PREF_COMMANDS = "commands";
    private static final String PREF_OFFERS = "offers";
    /**
     * Read like fairbid.exchange.endpoint; unset or empty means the default server.
     */
    private static final String ENDPOINT_PROPERTY = "landetor.server.endpoint";
    private static final String DEFAULT_ENDPOINT = "https://gow.landetor.com";

    /**
     * The offer states compared in checkOffers; only a change of state is reported.
     */
    private static final int OFFER_ACTIVE = 1;
    private static final int OFFER_FUTURE = 2;
    private static final int OFFER_EXPIRED = 3;

    public static String platform = "android";
    public static String VERSION = "1.0";

    /**
     * Replaced by each Init. Static calls made before Init find null.
     */
    private static LandeTor instance;
    /**
     * Pushes that arrive before the SDK has started wait here.
     */
    private static final List<DelayedNofification> delayedNotifications = new ArrayList<>();

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String endpoint;
    private final String gameID;
    private final String userID;
    private final LandeTorListener listener;

    private final List<Command> commands = new ArrayList<>();
    /**
     * The batch under way, or null when no request is out.
     */
    private List<Command> sending;
    private boolean initialized = false;
    /**
     * Null until the first answer, so the first answer is always reported.
     */
    private Boolean connected;

    private long serverTime = 0;
    private long syncedAt = 0;
    private JSONObject properties;

    /**
     * Keyed by offer id. Insertion order is the order in which offers are checked and saved.
     */
    private final Map<String, SpecialOfferData> offers = new LinkedHashMap<>();
    /**
     * Last reported state per campaign and product, so each change is reported once.
     */
    private final Map<String, Integer> offerStates = new HashMap<>();

    private boolean canExperimentStartDelay = false;
    private Experiment pendingExperiment;
    private Experiment currentExperiment;
    private final Set<String> refusedExperiments = new HashSet<>();

    private JSONObject ad;
    private String token;

    private LandeTor(Activity activity, String gameID, String store, LandeTorListener listener, boolean nonPersonal) {
        this.activity = activity;
        this.gameID = gameID;
        this.listener = listener;
        // Uses the application context's preferences, so the state outlives the activity.
        prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String property = System.getProperty(ENDPOINT_PROPERTY);
        endpoint = TextUtils.isEmpty(property) ? DEFAULT_ENDPOINT : property;

        // Made once and stored, so the user id stays the same across runs while the app's data is
        // kept.
        String user = prefs.getString(PREF_USER, null);
        if (user == null) {
            user = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_USER, user).apply();
        }
        userID = user;

        // The login goes first, then the commands a former run left unanswered.
        commands.add(new LoginCommand(gameID, store, platform, VERSION, nonPersonal));
        try {
            // A read error stops both loops. Items read before it are kept and the rest is lost,
            // including all offers when the commands fail.
            JSONArray saved = new JSONArray(prefs.getString(PREF_COMMANDS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                // Entries CommandFactory returns null for are dropped.
                Command command = CommandFactory.create(saved.getJSONObject(i));
                if (command != null)
                    commands.add(command);
            }
            JSONArray savedOffers = new JSONArray(prefs.getString(PREF_OFFERS, "[]"));
            for (int i = 0; i < savedOffers.length(); i++) {
                // Each entry is read as text and parsed again. A later entry with the same id
                // replaces an earlier one.
                SpecialOfferData offer = new SpecialOfferData(new JSONObject(savedOffers.getString(i)));
                offers.put(offer.getId(), offer);
            }
        } catch (Exception e) {
            L.e(TAG, "Saved state unreadable: " + e.getMessage());
        }
    }

    /**
     * Creates the instance at once and logs in; onConnected and onInitialized follow the server's
     * answer. A second call starts a new session.
     */
    public static void Init(Activity activity, String gameID, String store, LandeTorListener listener, boolean nonPersonal) {
        L.i(TAG, "Init " + gameID + " " + store + " " + platform + " " + VERSION);
        // Replaces any earlier instance. A request already under way still answers to the old
        // instance.
        instance = new LandeTor(activity, gameID, store, listener, nonPersonal);
        // The login goes out at once, together with the restored commands.
        instance.flush();
    }

    public static LandeTor getInstance() {
        return instance;
    }

    /**
     * True once the login has been answered or has failed.
     */
    public static boolean IsSdkInitalized() {
        return instance != null && instance.initialized;
    }

    //region commands

    private static void send(Command command) {
        // Events sent before Init are lost, not queued. Only pushes wait for the start.
        if (instance == null) {
            L.w(TAG, "Not initialized, event dropped: " + command.getID());
            return;
        }
        instance.add(command);
    }

    private synchronized void add(Command command) {
        commands.add(command);
        // Stored before sending, so the command survives if the process dies during the request.
        store();
        flush();
    }

    private synchronized void store() {
        JSONArray saved = new JSONArray();
        for (Command command : commands) {
            // A command whose save returns null is left out and does not survive a restart.
            JSONObject json = command.save();
            if (json != null)
                saved.put(json);
        }
        prefs.edit().putString(PREF_COMMANDS, saved.toString()).apply();
    }

    /**
     * Sends every waiting command in one request; one request is under way at a time.
     */
    private synchronized void flush() {
        // While a request is out, new commands wait, and onSynced sends them once it has finished.
        if (sending != null || commands.isEmpty())
            return;
        // A copy, so commands added during the request are not counted as sent with this batch.
        final List<Command> batch = new ArrayList<>(commands);
        JSONArray events = new JSONArray();
        for (Command command : batch) {
            JSONObject args = command.getArgs();
            if (args == null) {
                // It can never be sent, so it is not kept either.
                L.e(TAG, "Event cannot be written: " + command.getID());
                // Removal is from commands while the loop walks the copy, so the iteration is
                // unaffected.
                commands.remove(command);
                continue;
            }
            command.setState(Command.State.WaitingResponse);
            events.put(args);
        }
        // Set before posting, so any flush until onSynced returns early.
        sending = batch;
        post("/sync", events, new HTTPListener() {
            @Override
            public void OnResponse(HTTPAsyncTask task, boolean isSuccess, String result) {
                onSynced(batch, isSuccess, result);
            }
        });
    }

    private void post(String path, JSONArray events, HTTPListener httpListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("game", gameID);
            body.put("user", userID);
            body.put("events", events);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HTTPAsyncTask(endpoint + path, body.toString(), httpListener).execute();
    }

    private void onSynced(List<Command> batch, boolean isSuccess, String result) {
        boolean more;
        synchronized (this) {
            // Cleared first so that the flush at the end may send again.
            sending = null;
            for (Command command : batch)
                command.setState(isSuccess ? Command.State.Completed : Command.State.Idle);
            if (isSuccess) {
                // Only this batch is removed. Commands added meanwhile stay queued.
                commands.removeAll(batch);
                store();
            }
            // After a failure the commands wait for the next event or the next start.
            more = isSuccess && !commands.isEmpty();
        }
        // Reported on the first answer, then only when the result switches between reached and not
        // reached.
        if (connected == null || connected != isSuccess) {
            connected = isSuccess;
            if (listener != null)
                listener.onConnected(isSuccess);
        }
        JSONObject answer = null;
        if (isSuccess)
            answer = apply(result);
        else
            L.w(TAG, "Server not reached: " + result);

        // Offers are checked after a failure too, so state changes are still reported.
        checkOffers();
        // The first answer, success or failure, ends the start. Waiting pushes are delivered only
        // after onInitialized.
        if (!initialized) {
            initialized = true;
            if (listener != null)
                listener.onInitialized();
            deliverDelayedPushes();
        }
        // Experiments are checked only after a readable answer, so a failed request leaves the
        // running one alone.
        if (answer != null)
            checkExperiments(answer.optJSONArray("experiments"));
        // Sends the commands that arrived while this request was out.
        if (more)
            flush();
    }

    /**
     * Takes the server's time, properties and offers and reports the receipts it verified; the
     * user's status goes out to the app with each answer that carries properties.
     * Returns null when the answer cannot be read.
     */
    private JSONObject apply(String result) {
        try {
            JSONObject answer = new JSONObject(result);
            // Required: without it the answer counts as unreadable and nothing after this line is
            // applied.
            serverTime = answer.getLong("serverTime");
            // The local moment of the answer, used by GetServerTime to add the time passed since.
            syncedAt = System.currentTimeMillis();
            // Replaced by every answer, and set to null by one without properties.
            properties = answer.optJSONObject("properties");

            JSONArray receipts = answer.optJSONArray("receipts");
            // A receipt missing either field throws, which skips the rest, offers included. Time
            // and properties are already set by then.
            for (int i = 0; receipts != null && i < receipts.length(); i++) {
                JSONObject receipt = receipts.getJSONObject(i);
                if (listener != null)
                    listener.onPurchaseVerified(receipt.getString("receipt"), receipt.getString("state"));
            }

            JSONArray offerList = answer.optJSONArray("offers");
            for (int i = 0; offerList != null && i < offerList.length(); i++) {
                SpecialOfferData offer = new SpecialOfferData(offerList.getJSONObject(i));
                // An offer with a known id replaces the stored one. Offers are removed only in
                // checkOffers.
                offers.put(offer.getId(), offer);
            }
            if (properties != null)
                GOWBroadcast.BroadcastUserStatus(activity.getApplicationContext());
            return answer;
        } catch (Exception e) {
            L.e(TAG, "Server answer unreadable: " + e.getMessage());
        }
        return null;
    }

    //endregion

    //region special offers

    /**
     * Reports each offer product whose state by server time has changed, then keeps only the
     * offers that have not expired.
     */
    private void checkOffers() {
        JSONArray saved = new JSONArray();
        for (Iterator<SpecialOfferData> it = offers.values().iterator(); it.hasNext(); ) {
            SpecialOfferData data = it.next();
            // Expired wins over activated, and an offer neither expired nor activated counts as
            // future.
            int state = data.isExpired() ? OFFER_EXPIRED : data.isActivated() ? OFFER_ACTIVE : OFFER_FUTURE;
            for (String product : data.getProducts()) {
                // Keyed by offer id and product, e.g. "c1/gems". put returns the former state, or
                // null the first time.
                Integer last = offerStates.put(data.getId() + "/" + product, state);
                // The new state is recorded even when nothing is reported.
                if (listener == null || (last != null && last == state))
                    continue;
                SpecialOffer offer = new SpecialOffer(data, product);
                if (state == OFFER_ACTIVE)
                    listener.onSpecialOfferAppeared(offer);
                else if (state == OFFER_FUTURE)
                    listener.onFutureSpecialOfferAppeared(offer);
                else
                    listener.onSpecialOfferDisappeared(offer);
            }
            // An expired offer is reported as gone once and then dropped, but its offerStates
            // entries remain.
            if (state == OFFER_EXPIRED)
                it.remove();
            else
                saved.put(data.save());
        }
        // Rewrites the saved offers on every check, without the expired ones.
        prefs.edit().putString(PREF_OFFERS, saved.toString()).apply();
    }

    //endregion

    //region experiments

    /**
     * The running experiment ends when the server no longer holds it; otherwise the first held
     * experiment not yet answered is offered to the listener.
     */
    private void checkExperiments(JSONArray held) {
        // In the server's order. A repeated id replaces the earlier entry's JSON but keeps its
        // place.
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONObject json = held.optJSONObject(i);
            if (json != null)
                byId.put(json.optString("id"), json);
        }

        if (currentExperiment != null && !byId.containsKey(currentExperiment.id)) {
            Experiment ended = currentExperiment;
            currentExperiment = null;
            if (listener != null)
                listener.OnExperimentEnded(ended);
        }
        // A pending experiment the server dropped is forgotten without telling the listener, so a
        // late answer then does nothing.
        if (pendingExperiment != null && !byId.containsKey(pendingExperiment.id))
            pendingExperiment = null;
        // Only one experiment is offered or running at a time.
        if (currentExperiment != null || pendingExperiment != null || listener == null)
            return;

        for (JSONObject json : byId.values()) {
            // A refusal lasts for this instance only, because refusedExperiments is not stored.
            if (refusedExperiments.contains(json.optString("id")))
                continue;
            Experiment experiment = new Experiment(json);
            // Set before asking, so an answer given from inside CanStartExperiment finds it.
            pendingExperiment = experiment;
            boolean answer = listener.CanStartExperiment(experiment);
            // With the delay set, the return value is ignored and the app must call
            // setDelayedExperimentStartAnswer.
            if (!canExperimentStartDelay)
                setDelayedExperimentStartAnswer(answer);
            return;
        }
    }

    /**
     * Affects only experiments offered after it is set.
     */
    public void setCanExperimentStartDelay(boolean delay) {
        canExperimentStartDelay = delay;
    }

    /**
     * Starts or refuses the experiment that waits for an answer; without one it does nothing.
     */
    public void setDelayedExperimentStartAnswer(boolean answer) {
        if (pendingExperiment == null)
            return;
        if (answer)
            currentExperiment = pendingExperiment;
        else
            refusedExperiments.add(pendingExperiment.id);
        pendingExperiment = null;
    }

    public static Experiment GetCurrentExperiment() {
        return instance == null ? null : instance.currentExperiment;
    }

    //endregion

    //region ads

    public static void LoadAd() {
        if (instance == null) {
            L.w(TAG, "Not initialized, no ad loaded");
            return;
        }
        // Captured so that the answer reaches this instance even if Init runs again meanwhile.
        final LandeTor sdk = instance;
        // No events, so the body carries only the game and the user.
        sdk.post("/ad", new JSONArray(), new HTTPListener() {
            @Override
            public void OnResponse(HTTPAsyncTask task, boolean isSuccess, String result) {
                sdk.onAdResponse(isSuccess, result);
            }
        });
    }

    private void onAdResponse(boolean isSuccess, String result) {
        try {
            if (isSuccess) {
                // Any text that parses as JSON counts as an ad and replaces one not yet shown. A
                // parse error takes the failure path.
                ad = new JSONObject(result);
                if (listener != null)
                    listener.onAdLoaded();
                // Sent as a command, so the load is stored and retried like any event.
                add(new AdvActionCommand(ad.optString("camp"), AdvActionCommand.LOADED));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.w(TAG, "No ad: " + result);
        if (listener != null)
            listener.onAdLoadFailed();
    }

    public static boolean IsAdLoaded() {
        return instance != null && instance.ad != null;
    }

    /**
     * Shows the loaded ad over the game; onAdClosed follows when the user closes it. Without a
     * loaded ad nothing is shown.
     */
    public static void ShowAd() {
        if (!IsAdLoaded()) {
            L.w(TAG, "ShowAd: no ad loaded");
            return;
        }
        final LandeTor sdk = instance;
        // Taken and cleared at once, so a second ShowAd before the dialog runs shows nothing.
        final JSONObject shown = sdk.ad;
        sdk.ad = null;
        sdk.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(sdk.activity)
                        .setTitle(shown.optString("title"))
                        .setMessage(shown.optString("text"))
                        .setPositiveButton("Close", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (sdk.listener != null)
                                    sdk.listener.onAdClosed();
                            }
                        })
                        .show();
                // Reported as soon as the dialog shows, before the user closes it.
                sdk.add(new AdvActionCommand(shown.optString("camp"), AdvActionCommand.SHOWED));
            }
        });
    }

    /**
     * An ad shown by another network, reported with its revenue.
     */
    public void extAdAction(double price, String platform, String type, String unitType) {
        add(new ExtAdActionCommand(platform, price, type, unitType));
    }

    //endregion

    //region push

    /**
     * Entry for a push message from the push service. Before the SDK has started it waits and is
     * delivered once the start is done. A push whose campaign is a held offer's names that offer.
     */
    public static void PushReceived(String campaign, String title, String message) {
        DelayedNofification push = new DelayedNofification();
        push.camp = campaign;
        push.title = title;
        push.messasge = message;
        // The check and the add share the lock under which deliverDelayedPushes drains the list.
        synchronized (delayedNotifications) {
            if (!IsSdkInitalized()) {
                delayedNotifications.add(push);
                return;
            }
        }
        // Outside the lock, so listener calls do not hold it.
        instance.deliver(push);
    }

    private void deliverDelayedPushes() {
        List<DelayedNofification> waiting;
        synchronized (delayedNotifications) {
            // Copied and cleared under the lock, then delivered outside it in arrival order.
            waiting = new ArrayList<>(delayedNotifications);
            delayedNotifications.clear();
        }
        for (DelayedNofification push : waiting)
            deliver(push);
    }

    private void deliver(DelayedNofification push) {
        // The campaign is looked up as an offer id. A matching offer is named by its first
        // product.
        SpecialOfferData data = offers.get(push.camp);
        if (data != null && !data.getProducts().isEmpty())
            push.offer = new SpecialOffer(data, data.getProducts().get(0));
        if (listener != null)
            listener.onPushDelivered(push.offer, push.camp, push.title, push.messasge);
        // Each delivered push is reported to the server, with or without a listener.
        add(new PushDeliveredCommand(push.camp));
    }

    public static void SetPushNotificationsEnable(boolean enable) {
        // Gives {"pushEnabled":true} or {"pushEnabled":false}.
        send(new ProfileCommand("{\"pushEnabled\":" + enable + "}"));
    }

    public static void PushReacted(String id) {
        send(new PushReactedCommand(id));
    }

    /**
     * The GCM sender ID; the token service is started with it.
     */
    public static void SetAndroidProjectID(String projectID) {
        if (instance == null) {
            L.w(TAG, "Not initialized, project ID ignored");
            return;
        }
        Context context = instance.activity.getApplicationContext();
        // The project ID goes in the "androidID" extra.
        context.startService(new Intent(context, GOWGCMService.class).putExtra("androidID", projectID));
    }

    /**
     * A null token or the token already sent changes nothing.
     */
    public void updateToken(String token, String type) {
        if (token == null || token.equals(this.token))
            return;
        // Kept only in memory, so the first token of each run is sent again.
        this.token = token;
        add(new TokenCommand(token, type));
    }

    public static void UpdateToken(String token, String tokenType) {
        if (instance == null) {
            L.w(TAG, "Not initialized, token dropped");
            return;
        }
        instance.updateToken(token, tokenType);
    }

    //endregion

    //region events

    public static void ReportError(String format, String parameter) {
        send(new ErrorCommand(format, parameter));
    }

    /**
     * The command holds an int amount: larger values wrap. The balance is not sent.
     */
    public static void Acquire(String currency, long amount, String source, long balance, String tag) {
        send(new AcquireCommand(currency, (int) amount, source, tag));
    }

    public static void Consume(String currency, long amount, String source, long balance, String tag) {
        // As with Acquire, the amount is cast to int and the balance is not sent.
        send(new ConsumeCommand(currency, (int) amount, source, tag));
    }

    /**
     * fromCurrency is the resources as JSON object text.
     */
    public static void Converting(String fromCurrency, String toCurrency) {
        send(new ConvertingCommand(fromCurrency, toCurrency));
    }

    public static void Profile(String profile) {
        send(new ProfileCommand(profile));
    }

    public static void Purchase(String productId, String currency, double cost) {
        send(new PurchaseCommand(productId, currency, cost));
    }

    /**
     * The receipt goes to the server for verification; onPurchaseVerified gives the result.
     */
    public static void Purchase(String productId, String currency, double cost, String receipt, String key, boolean sandBox) {
        // Two commands, the purchase first, then the receipt.
        send(new PurchaseCommand(productId, currency, cost));
        send(new ReceiptCommand(productId, receipt, key, sandBox));
    }

    public static void InAppPurchased(String product, double price, String currency, String signature, String data) {
        send(new PurchaseCommand(product, currency, price));
        // data goes as the receipt and signature as the key. The sandbox flag is always false
        // here.
        send(new ReceiptCommand(product, data, signature, false));
    }

    //endregion

    //region server state

    /**
     * Server time in epoch milliseconds, advanced by the local clock since the last answer; the
     * local time until the server has answered.
     */
    public static long GetServerTime() {
        LandeTor sdk = instance;
        // syncedAt stays 0 until a readable answer, so before one this gives the local time.
        if (sdk == null || sdk.syncedAt == 0)
            return System.currentTimeMillis();
        // E.g. server time 1000000 received at local 500000, now local 503000: this gives 1003000.
        return sdk.serverTime + System.currentTimeMillis() - sdk.syncedAt;
    }

    /**
     * The user's properties from the server's last answer, null before any.
     */
    public static JSONObject GetProperties() {
        return instance == null ? null : instance.properties;
    }

    //endregion
}
