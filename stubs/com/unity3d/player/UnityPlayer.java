/*
 * Stand-in for Unity's UnityPlayer, which a game gets from the Unity engine: only the members that
 * the library calls. Each message is printed as one line "gameObject.method(message)" and kept.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The game's activity, set by the host. */
    public static Activity currentActivity;
    /** Every message sent to Unity, in order; the example and the tests read it. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
