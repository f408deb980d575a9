package jp.torrevia.neptune;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import jp.torrevia.neptune.plugin.gcm.NpFcmListenerService;
import jp.torrevia.neptune.plugin.gcm.NpPushData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the engine's part under Robolectric: launches the app, names the OnMessage object, hands
 * one push to the push service and prints what the engine receives. Input from -Dobj, -Dkey2,
 * -Dp1 and -Dp2.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    activity.setOnMessageObjName(System.getProperty("obj", "PushReceiver"));

    Map<String, String> data = new HashMap<String, String>();
    data.put("key2", System.getProperty("key2", "Hello from the push service"));
    data.put("p1", System.getProperty("p1", "event"));
    data.put("p2", System.getProperty("p2", "42"));
    Robolectric.setupService(NpFcmListenerService.class).onMessageReceived(new RemoteMessage(data));

    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println(item.msg);
    }
    System.out.println("NpPushData pushAction=" + NpPushData.getInstance().getPushAction()
        + " json=" + NpPushData.getInstance().getParamJson());
  }
}
