package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine can't be had here): it holds the Unity
 * activity and logs each message sent to a game object under the tag "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
        Log.i("Unity", gameObject + "." + methodName + "(" + parameter + ")");
    }
}
