/*
 * Stand-in for the Unity engine's player activity. As the engine's own does, onCreate makes this
 * activity UnityPlayer.currentActivity; the engine's view and renderer are not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
