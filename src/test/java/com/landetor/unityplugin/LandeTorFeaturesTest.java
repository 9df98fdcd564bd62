/*
 * Drives the plugin bridge the way a Unity game would, then checks both ends. On the Unity end it
 * reads the strings the SDK sent back, held in UnityPlayer.messages and found through Rig's unity,
 * count and awaitUnity. On the server end it reads the events a local GameServer logged, matched
 * by substring through Rig's event and awaitEvent. setUp gives each test a fresh server and points
 * the landetor.server.endpoint property at it, and tearDown stops it. Tests that need offers,
 * experiments or ads put them on the server before start. Rig's sync marks a point after one full
 * server round trip.
 */
package com.landetor.unityplugin;

import static com.landetor.unityplugin.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.landetor.gameserver.GameServer;
import com.landetor.sdk.LandeTor;
import com.landetor.sdk.util.GOWGCMService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Purchases, offers, experiments, ads and push, as Unity calls the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LandeTorFeaturesTest {
    /**
     * Replaced before each test by a new GameServer, which Rig.server also sets as the SDK's
     * endpoint, so each test talks to its own server.
     */
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void purchaseWithMarkedReceiptIsVerified() throws Exception {
        // An empty project id with await set to true: start returns only once
        // LandeTor.IsSdkInitalized holds, so the purchase below goes to a started SDK.
        start("", true);
        // Marking the receipt before the purchase is what makes the answer that reaches
        // Internal_OnPurchaseVerified say "verified".
        server.markReceiptValid("receipt-1");
        // The amount travels as the string "0.99" and reaches the server event as the number 0.99.
        proxy.purchase("gems_100", "USD", "0.99", "receipt-1", "key", "false");
        JSONObject verified = new JSONObject(awaitUnity("Internal_OnPurchaseVerified"));
        assertEquals("receipt-1", verified.getString("transactionID"));
        assertEquals("verified", verified.getString("verifyState"));
        // The match text ends with the closing brace, so cost must be the last key of the logged
        // event.
        awaitEvent(server, "\"product\":\"gems_100\",\"currency\":\"USD\",\"cost\":0.99}");
    }

    @Test
    public void unmarkedReceiptStaysUnverifiedAndBadAmountsAreDropped() throws Exception {
        start("", true);
        // "1,99" uses a comma as the decimal separator; the loop at the end checks that no event
        // names product "a".
        proxy.purchase("a", "USD", "1,99");
        // "x" is no number, so this purchase sends no event and no verification answer.
        proxy.purchase("b", "USD", "x", "r-b", "key", "true");
        // An empty price is dropped in the same way.
        proxy.inAppPurchased("c", "", "USD", "sig", "r-c");
        // The only well-formed purchase here; its receipt is never marked on the server.
        proxy.inAppPurchased("gems_500", "4.99", "USD", "sig", "r-forged");
        // awaitUnity returns the last such message, and the count below shows it is also the only
        // one, so none of the dropped purchases produced a verification.
        JSONObject verified = new JSONObject(awaitUnity("Internal_OnPurchaseVerified"));
        assertEquals("r-forged", verified.getString("transactionID"));
        assertEquals("not verified", verified.getString("verifyState"));
        assertEquals(1, count("Internal_OnPurchaseVerified"));
        assertNotNull(event(server, "\"product\":\"gems_500\",\"currency\":\"USD\",\"cost\":4.99}"));
        // Each name keeps its quotes, so the search text is "product":"a" followed by a closing
        // quote, which cannot match inside a longer name such as gems_500.
        for (String dropped : new String[]{"\"a\"", "\"b\"", "\"c\""})
            assertNull(event(server, "\"product\":" + dropped));
    }

    @Test
    public void offersReachUnityByState() throws Exception {
        // Dates are relative to the server's clock. Spring runs from an hour ago to an hour ahead.
        // Summer starts in one hour and ends in three. Winter ended an hour ago.
        server.holdOffer(offer(server, "spring", -HOUR, HOUR, "gems_100"));
        server.holdOffer(offer(server, "summer", HOUR, 3 * HOUR, "coins"));
        server.holdOffer(offer(server, "winter", -3 * HOUR, -HOUR, "gold"));
        start("", true);
        // unity, not awaitUnity: the offer messages are expected to be there once start has
        // returned.
        JSONObject appeared = new JSONObject(unity("Internal_OnSpecialOfferAppeared"));
        assertEquals("spring", appeared.getString("camp"));
        assertEquals("gems_100", appeared.getString("product"));
        assertEquals("p-spring", appeared.getString("payload"));
        assertEquals("hot", appeared.getJSONObject("custom").getString("badge"));
        // Rig.offer gives every offer a priceFactor of 0.5.
        assertEquals(0.5, appeared.getDouble("priceFactor"), 1e-6);
        assertEquals("coins", new JSONObject(unity("Internal_OnFutureSpecialOfferAppeared")).getString("product"));
        // Internal_OnSpecialOfferDisappeared carries the product as a plain string, not JSON.
        assertEquals("gold", unity("Internal_OnSpecialOfferDisappeared"));
    }

    @Test
    public void offerStateFollowsServerTimeAndSurvivesRestart() throws Exception {
        server.holdOffer(offer(server, "spring", -HOUR, HOUR, "gems_100"));
        server.holdOffer(offer(server, "summer", HOUR, 3 * HOUR, "coins"));
        start("", true);
        assertEquals(1, count("Internal_OnSpecialOfferAppeared"));
        // Only the server's clock moves: spring ends and summer begins.
        server.shiftClock(2 * HOUR);
        // The round trip is what brings the shifted server time to the SDK.
        sync("later");
        assertEquals("gems_100", unity("Internal_OnSpecialOfferDisappeared"));
        assertEquals("coins", new JSONObject(unity("Internal_OnSpecialOfferAppeared")).getString("product"));
        // Two appearances: spring at start, summer after the shift.
        assertEquals(2, count("Internal_OnSpecialOfferAppeared"));
        // A round trip with no clock change adds no appearance, so an offer that stays active is
        // not announced twice.
        sync("again");
        assertEquals(2, count("Internal_OnSpecialOfferAppeared"));
        // Saved offers come back without the server, judged by local time: summer is ahead again.
        unreachable();
        start("", true);
        assertEquals("coins", new JSONObject(unity("Internal_OnFutureSpecialOfferAppeared")).getString("product"));
        // start cleared UnityPlayer.messages, so null here means no offer was reported as ended
        // after the restart.
        assertNull(unity("Internal_OnSpecialOfferDisappeared"));
    }

    @Test
    public void experimentStartsOnUnityAnswerAndEndsOnServer() throws Exception {
        server.holdExperiment("exp-1", new JSONObject().put("color", "red"));
        start("", true);
        // The SDK asks Unity before starting the experiment, and nothing is current until Unity
        // answers.
        assertTrue(unity("Internal_CanStartExperiment").contains("\"id\":\"exp-1\""));
        assertEquals("", proxy.GetCurrentExperiment());
        // Unity's answer comes through receiveResult; "true" makes exp-1 current, with its color
        // field.
        proxy.receiveResult("true");
        assertTrue(proxy.GetCurrentExperiment().contains("\"color\":\"red\""));
        server.endExperiment("exp-1");
        // Ending on the server reaches the SDK only with the next round trip, which sync waits
        // for.
        sync("ended");
        assertTrue(unity("Internal_OnExperimentEnded").contains("\"id\":\"exp-1\""));
        assertEquals("", proxy.GetCurrentExperiment());
    }

    @Test
    public void refusedExperimentIsNotStarted() throws Exception {
        server.holdExperiment("exp-2", new JSONObject().put("color", "blue"));
        start("", true);
        assertNotNull(unity("Internal_CanStartExperiment"));
        // Unity refuses exp-2.
        proxy.receiveResult("false");
        sync("next");
        // A later "true" after a full round trip still starts nothing, and the count below shows
        // the question was asked only once.
        proxy.receiveResult("true");
        assertEquals("", proxy.GetCurrentExperiment());
        assertEquals(1, count("Internal_CanStartExperiment"));
    }

    @Test
    public void adIsLoadedShownAndClosed() throws Exception {
        server.holdAd("ad-1", "Big sale", "All gems half price");
        start("", true);
        // The ad was held before start, so loading succeeds and Internal_OnAdLoaded arrives.
        proxy.loadAd();
        awaitUnity("Internal_OnAdLoaded");
        assertTrue(proxy.isAdLoaded());
        proxy.showAd();
        // Idling the main looper runs whatever showAd posted there, so the dialog is on screen for
        // the lines below.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button closes the ad. After that Unity gets Internal_OnAdClosed
        // and isAdLoaded turns false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUnity("Internal_OnAdClosed");
        assertFalse(proxy.isAdLoaded());
        awaitEvent(server, "\"adAction\":\"loaded\",\"camp\":\"ad-1\"");
        awaitEvent(server, "\"adAction\":\"showed\",\"camp\":\"ad-1\"");
    }

    @Test
    public void noAdLoadedShowsNothing() {
        start("", true);
        proxy.loadAd();
        // No ad is held on this test's server, so loading ends in Internal_OnAdLoadFailed.
        awaitUnity("Internal_OnAdLoadFailed");
        assertFalse(proxy.isAdLoaded());
        proxy.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was shown in this test at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(unity("Internal_OnAdClosed"));
    }

    @Test
    public void pushIsDeliveredWithItsOffer() throws Exception {
        server.holdOffer(offer(server, "spring", -HOUR, HOUR, "gems_100"));
        start("", true);
        // Turning push off before the push arrives. The server later logs it as the profile field
        // pushEnabled false.
        proxy.setPushNotificationsEnable("false");
        // The campaign name matches the held offer, so the delivered push carries that offer's
        // product, gems_100.
        LandeTor.PushReceived("spring", "Spring sale", "Gems half price");
        JSONObject push = new JSONObject(awaitUnity("Internal_OnPushDelivered"));
        assertEquals("gems_100", push.getString("offerProduct"));
        assertEquals("Gems half price", push.getString("message"));
        awaitEvent(server, "\"event\":\"pushDelivered\",");
        awaitEvent(server, "\"profile\":{\"pushEnabled\":false}");
    }

    @Test
    public void pushBeforeStartWaitsForStart() throws Exception {
        // start does not wait here, so the push below arrives before the SDK has initialized.
        start("", false);
        LandeTor.PushReceived("news", "Hello", "Update out");
        // Right after PushReceived nothing has been delivered yet; delivery waits for the SDK to
        // start.
        assertNull(unity("Internal_OnPushDelivered"));
        // No offer named news is held, so offerProduct is empty.
        assertEquals("", new JSONObject(awaitUnity("Internal_OnPushDelivered")).getString("offerProduct"));
        assertTrue(UnityPlayer.messages.indexOf("LandeTor.Internal_OnInitialized()")
                < UnityPlayer.messages.size() - 1);
    }

    @Test
    public void gcmServiceSendsToken() {
        // A non-empty project id makes start launch a service. The token that service sends
        // includes this id.
        start("1234567890", true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric creates the service and runs handleIntent on the test thread, with the
        // intent that start launched.
        Robolectric.buildIntentService(GOWGCMService.class, started).create().handleIntent();
        String token = awaitEvent(server, "\"event\":\"token\"");
        assertTrue(token.contains("\"token\":\"GCM:1234567890:com.landetor.host\",\"type\":\"gcm\""));
    }
}
