/*
 * Checks that launching MainActivity makes it Unity's current activity and that its
 * "appForeground" preference follows resume and pause.
 */
package jp.torrevia.neptune;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchedActivityIsTheEnginesAndTracksTheForeground() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    SharedPreferences prefs = activity.getSharedPreferences("appmanager", 0);

    assertSame(activity, UnityPlayer.currentActivity);
    // setup() runs through onResume, which writes true.
    assertTrue(prefs.getBoolean("appForeground", false));
    controller.pause();
    // The default of true here means the assertion passes only if onPause really wrote false.
    assertFalse(prefs.getBoolean("appForeground", true));
  }
}
