package com.landetor.unityplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.landetor.gameserver.GameServer;
import com.landetor.sdk.LandeTor;
import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Unity's side for the tests and the example: the activity, the server and the bridge calls. */
final class Rig {
    /**
     * One proxy serves every test, so the SDK state it holds carries over between start calls.
     */
    static final LandeTorProxy proxy = LandeTorProxy.instance();
    static final long HOUR = 3_600_000L;

    static GameServer server() throws Exception {
        GameServer server = new GameServer();
        // The SDK reads its server address from this property, so it must be set before start.
        System.setProperty("landetor.server.endpoint", server.endpoint());
        return server;
    }

    /** Points the SDK at a local port nothing listens on. */
    static void unreachable() throws Exception {
        // The port is bound and then freed on close, leaving a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("landetor.server.endpoint", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Unity starts the game: activity, then initialize; waits for the SDK when asked. */
    static void start(String projectId, boolean await) {
        // Clearing here makes unity() and count() see only messages sent after this start.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        LandeTorProxy.initialize("game-1", "google", projectId, "LandeTor", "2.0", false, false);
        if (await)
            await(LandeTor::IsSdkInitalized);
    }

    static void await(BooleanSupplier condition) {
        // Gives up after 4 s. Each pass runs the work posted to the main looper so callbacks can
        // land.
        long end = System.currentTimeMillis() + 4000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; Unity got " + UnityPlayer.messages);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The last message Unity got for this method, or null. */
    static String unity(String method) {
        String found = null;
        // SDK threads append to this list while the test reads it.
        synchronized (UnityPlayer.messages) {
            for (String line : UnityPlayer.messages)
                if (line.startsWith("LandeTor." + method + "("))
                    found = line.substring(method.length() + 10, line.length() - 1);
        }
        return found;
    }

    static String awaitUnity(String method) {
        await(() -> unity(method) != null);
        return unity(method);
    }

    /** Waits until the server has received an event containing the text, and returns it. */
    static String awaitEvent(GameServer server, String text) {
        await(() -> event(server, text) != null);
        return event(server, text);
    }

    /** How many messages Unity got for this method. */
    static int count(String method) {
        int n = 0;
        synchronized (UnityPlayer.messages) {
            for (String line : UnityPlayer.messages)
                n += line.startsWith("LandeTor." + method + "(") ? 1 : 0;
        }
        return n;
    }

    /** One server round trip, done once the SDK has applied the answer. */
    static void sync(String mark) {
        // Each mark must differ from earlier ones, or the wait could pass on a previous sync's
        // property.
        proxy.profile("{\"sync\":\"" + mark + "\"}");
        await(() -> proxy.getProperties().contains(mark));
    }

    /** An offer the server holds, with dates relative to the server's clock. */
    static JSONObject offer(GameServer server, String camp, long activatedIn, long finishedIn, String... products) throws Exception {
        return new JSONObject().put("camp", camp).put("priceFactor", 0.5).put("countFactor", 2)
                .put("redeemable", true).put("finishedAt", server.now() + finishedIn)
                .put("activatedAt", server.now() + activatedIn).put("payload", "p-" + camp)
                .put("custom", new JSONObject().put("badge", "hot")).put("products", new JSONArray(products));
    }

    static String event(GameServer server, String text) {
        // Returns the first matching event in the server's log.
        for (String event : server.events())
            if (event.contains(text))
                return event;
        return null;
    }
}
