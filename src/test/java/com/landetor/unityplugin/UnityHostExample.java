package com.landetor.unityplugin;

import static com.landetor.unityplugin.Rig.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.landetor.gameserver.GameServer;
import com.landetor.sdk.LandeTor;
import com.landetor.sdk.util.GOWGCMService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unity's part only: the game's activity, the game server stand-in on a free local port, and the
 * calls a Unity game makes through LandeTorProxy. Prints what reached Unity and the server's log.
 * Run: mvn -B -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        GameServer server = server();
        System.out.println("Game server at " + server.endpoint());
        server.holdOffer(offer(server, "spring", -HOUR, HOUR, "gems_100"));
        server.holdOffer(offer(server, "summer", HOUR, 3 * HOUR, "coins"));
        server.holdExperiment("exp-1", new JSONObject().put("color", "red"));
        server.holdAd("ad-1", "Big sale", "All gems half price");

        // A push that arrives while the game starts waits for the SDK.
        start("1234567890", false);
        // Sent before the SDK is initialized, so delivery waits for init.
        LandeTor.PushReceived("spring", "Spring sale", "Gems half price");
        await(LandeTor::IsSdkInitalized);
        awaitUnity("Internal_OnPushDelivered");
        Robolectric.buildIntentService(GOWGCMService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();

        proxy.acquire("gold", 100, "quest", 100, "map");
        proxy.profile("{\"level\":7,\"adsEnabled\":true}");
        // Waits for the server's answer so getProperties prints the new profile.
        await(() -> proxy.getProperties().contains("level"));
        System.out.println("getProperties -> " + proxy.getProperties());
        System.out.println("getServerTime -> " + proxy.getServerTime());

        // Unity answers the experiment question later, through receiveResult.
        proxy.receiveResult("true");
        System.out.println("GetCurrentExperiment -> " + proxy.GetCurrentExperiment());

        // The example's own billing call marks this receipt valid; "r-other" is never marked.
        server.markReceiptValid("r-spring-1");
        proxy.purchase("gems_100", "USD", "0.99", "r-spring-1", "key", "false");
        proxy.inAppPurchased("coins", "1.99", "USD", "sig", "r-other");
        // Waits for both answers, the marked receipt's and the unmarked one's.
        await(() -> count("Internal_OnPurchaseVerified") == 2);

        proxy.loadAd();
        awaitUnity("Internal_OnAdLoaded");
        proxy.showAd();
        // Runs the posted showAd work so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Ad on screen: " + ad.isShowing());
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUnity("Internal_OnAdClosed");

        proxy.pushReacted("spring");
        // Moves the server clock past spring's end and ends the experiment. The sync then applies
        // both before printing.
        server.shiftClock(2 * HOUR);
        server.endExperiment("exp-1");
        sync("end");

        System.out.println("\n== Messages that reached Unity");
        for (String message : UnityPlayer.messages)
            System.out.println("  " + message);
        System.out.println("== Game server's event log");
        for (String event : server.events())
            System.out.println("  " + event);
        server.stop();
    }
}
