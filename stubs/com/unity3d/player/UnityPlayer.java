// Stand-in for Unity's UnityPlayer: the host sets currentActivity; each UnitySendMessage is recorded and printed.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * takeMessages, which Unity's class lacks, returns the recorded messages in order and empties the
 * record.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
            System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
        }
    }

    public static List<String[]> takeMessages() {
        synchronized (messages) {
            List<String[]> taken = new ArrayList<>(messages);
            messages.clear();
            return taken;
        }
    }
}
