// Stand-in for the Unity engine's UnityPlayer, which Unity itself supplies in a real build.
// It holds the current activity and logs each message sent back to Unity under one tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "|" + message);
    }
}
