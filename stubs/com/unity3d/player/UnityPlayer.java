/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It keeps the activity
 * the engine plays in and, in place of delivering a message to a game object, logs one line
 * naming the object, the method and the message.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
  }
}
