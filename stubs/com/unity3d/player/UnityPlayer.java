// Stand-in for the Unity engine's player host (com.unity3d.player.UnityPlayer): holds the game's
// activity and records and prints each message sent to a Unity GameObject.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message that reached Unity, as "gameObject.method(message)".
     */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only records and prints here; Unity delivers the message to the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
