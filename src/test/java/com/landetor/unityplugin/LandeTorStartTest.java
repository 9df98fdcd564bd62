/*
 * Checks how the bridge starts up and how its calls reach the local GameServer. Calls made through
 * the proxy are matched as substrings of the JSON events the server logs. Values the server keeps
 * come back through getProperties and getServerTime. Broadcast requests are answered by broadcasts
 * the test reads from the Robolectric application. The commands are also checked offline: the
 * SDK's protocol commands must survive a save and a CommandFactory.create unchanged. The server
 * set up and stopped around each test is the one Rig.server points the endpoint property at,
 * except where unreachable swaps that endpoint for a dead port.
 */
package com.landetor.unityplugin;

import static com.landetor.unityplugin.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.landetor.gameserver.GameServer;
import com.landetor.sdk.protocol.commands.Command;
import com.landetor.sdk.protocol.commands.CommandFactory;
import com.landetor.sdk.protocol.commands.ErrorCommand;
import com.landetor.sdk.protocol.commands.InstallReferrerCommand;
import com.landetor.sdk.protocol.commands.LoginCommand;
import com.landetor.sdk.protocol.commands.ProfileCommand;
import com.landetor.sdk.protocol.commands.PurchaseCommand;
import com.landetor.sdk.protocol.commands.PushDeliveredCommand;
import com.landetor.sdk.protocol.commands.PushReactedCommand;
import com.landetor.sdk.protocol.commands.ReceiptCommand;
import com.landetor.sdk.protocol.commands.TokenCommand;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, events, server state and broadcasts, as Unity calls the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LandeTorStartTest {
    /**
     * A fresh GameServer per test, set up by setUp and stopped by tearDown.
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
    public void startLogsInAndTellsUnity() {
        start("", true);
        // Internal_OnConnected carries "true" when the server answered; Internal_OnInitialized
        // carries an empty payload.
        assertEquals("true", unity("Internal_OnConnected"));
        assertEquals("", unity("Internal_OnInitialized"));
        // "game-1" is the game id that Rig.start passes to initialize.
        assertTrue(awaitEvent(server, "\"event\":\"login\"").contains("\"game\":\"game-1\""));
    }

    @Test
    public void eventsReachServerAsCommandJson() {
        start("", true);
        proxy.acquire("gold", (1L << 32) + 5, "quest", 100, "map");
        proxy.consume("gold", 3, "shop", 97, "store");
        proxy.converting("{\"gold\":10}", "forge");
        proxy.profile("{\"level\":3}");
        proxy.updateToken("tok-1", "fcm");
        // The message arrives with its %s still in place, so the message is not formatted on the
        // way.
        proxy.reportError("boom %s", "at Game.run");
        proxy.pushReacted("push-7");
        // The long amount is narrowed to the command's int, so 2^32 + 5 arrives as 5.
        awaitEvent(server, "\"currency\":\"gold\",\"amount\":5,\"source\":\"quest\",\"place\":\"map\"}");
        awaitEvent(server, "\"amount\":3,\"sink\":\"shop\",\"place\":\"store\"}");
        awaitEvent(server, "\"resources\":{\"gold\":10},\"place\":\"forge\"}");
        awaitEvent(server, "\"profile\":{\"level\":3}}");
        awaitEvent(server, "\"token\":\"tok-1\",\"type\":\"fcm\"}");
        awaitEvent(server, "\"message\":\"boom %s\",\"stacktrace\":\"at Game.run\"}");
        awaitEvent(server, "\"event\":\"pushReacted\"");
    }

    @Test
    public void serverTimeAndPropertiesComeFromServer() {
        // Moves the server a day (86,400,000 ms) ahead, so a server time taken from the device
        // clock would miss the 60-second bound below.
        server.shiftClock(86_400_000L);
        start("", true);
        // Right after start the server holds no properties, so the map is empty.
        assertEquals("{}", proxy.getProperties());
        long serverTime = Long.parseLong(proxy.getServerTime());
        assertTrue(Math.abs(serverTime - server.now()) < 60_000);
        proxy.profile("{\"level\":4,\"adsEnabled\":false}");
        // getProperties changes only after the profile's round trip, so the test polls rather than
        // reading once.
        await(() -> proxy.getProperties().contains("\"level\":4"));
    }

    @Test
    public void broadcastsAreAnswered() throws Exception {
        start("", true);
        proxy.profile("{\"adsEnabled\":false}");
        // Waiting for the round trip ensures the user-status answer below sees adsEnabled already
        // false.
        await(() -> proxy.getProperties().contains("adsEnabled"));
        proxy.test_BroadcastInitRequest();
        proxy.test_BroadcastUserStatusRequest();
        proxy.test_BroadcastShowAdRequest();
        // Idling the main looper lets the three requests be handled and their answers broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent initFinish = null, userStatus = null;
        // Answers share one action and differ by the gow_type extra. If a type comes twice, the
        // last one wins.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.landetor.action.Response".equals(i.getAction())) {
                if ("com.landetor.initfinish".equals(i.getStringExtra("gow_type")))
                    initFinish = i;
                if ("com.landetor.userstatus".equals(i.getStringExtra("gow_type")))
                    userStatus = i;
            }
        assertNotNull(initFinish);
        // The default of true means a pass proves the extra really is false.
        assertFalse(userStatus.getBooleanExtra("adsEnabled", true));
        // The test passes no revenue or platform, so 0.05 and fyber come from the SDK's handling
        // of the show-ad request.
        assertTrue(awaitEvent(server, "\"event\":\"extAdAction\",").contains("\"revenue\":0.05"));
        assertTrue(event(server, "\"event\":\"extAdAction\",").contains("\"platform\":\"fyber\""));
    }

    @Test
    public void unansweredCommandsAreSentAfterRestart() throws Exception {
        unreachable();
        start("", true);
        // With no server, Internal_OnConnected is "false", yet initialization still completes.
        assertEquals("false", unity("Internal_OnConnected"));
        assertEquals("", unity("Internal_OnInitialized"));
        // These two calls are made while the server is out of reach.
        proxy.acquire("gems", 2, "chest", 2, "cave");
        proxy.profile("{\"vip\":true}");

        // Points the SDK back at the live server of this test before restarting.
        System.setProperty("landetor.server.endpoint", server.endpoint());
        start("", true);
        assertEquals("true", unity("Internal_OnConnected"));
        // The event and the property from the offline session reach the server only after the
        // restart.
        awaitEvent(server, "\"currency\":\"gems\",\"amount\":2");
        await(() -> proxy.getProperties().contains("\"vip\":true"));
    }

    @Test
    public void commandsRoundTripThroughFactory() throws Exception {
        Command[] commands = {new LoginCommand("g", "google", "unity", "2.0", true),
                new ProfileCommand("{\"level\":1}"), new PushDeliveredCommand("camp"),
                new PushReactedCommand("push"), new ReceiptCommand("gems", "r", "sig", true),
                new TokenCommand("tok", "gcm"), new PurchaseCommand("gems", "USD", 0.99),
                new ErrorCommand(null, "at Game.run"), // null fields are saved as no key
                new InstallReferrerCommand("ads", null, "cpc", null, null, Map.of("click", 3))};
        for (Command command : commands) {
            // Each command is saved, rebuilt by CommandFactory from its JSON, and saved again.
            JSONObject saved = command.save();
            Command back = CommandFactory.create(saved);
            assertEquals(command.getClass(), back.getClass());
            // Comparing the saved text means key order and absent keys must match too, not just
            // values.
            assertEquals(saved.toString(), back.save().toString());
        }
        // An unknown event name gives null rather than a command.
        assertNull(CommandFactory.create(new JSONObject("{\"event\":\"nope\",\"at\":1}")));
    }
}
