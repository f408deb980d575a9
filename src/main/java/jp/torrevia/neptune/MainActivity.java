package jp.torrevia.neptune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import jp.torrevia.neptune.plugin.gcm.NpPushData;
import jp.torrevia.neptune.plugin.gcm.NpPushUtil;
import jp.torrevia.neptune.plugin.sns.NpTwitter;
import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpPermissionManager;

/**
 * The launcher activity and Unity's player activity. It tells the push service whether the app is
 * in the foreground, hands a tapped notification's push to NpPushData and routes activity and
 * permission results to the plug-ins.
 */
public class MainActivity extends UnityPlayerActivity {

  /** The game object that receives "OnMessage" for a push that arrives in the foreground. */
  private String mOnMessageObjName = null;

  @NPCallable
  public void setOnMessageObjName(String objName) {
    mOnMessageObjName = objName;
  }

  public String getOnMessageObjName() {
    return mOnMessageObjName;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    storePushData(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    storePushData(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setAppForeground(true);
  }

  @Override
  protected void onPause() {
    setAppForeground(false);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    NpTwitter.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the permission ID that NpPermissionManager.requestPermissions asked with.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
      int state;
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        state = NpPermissionManager.PERMISSION_OK;
      } else if (shouldShowRequestPermissionRationale(permissions[i])) {
        state = NpPermissionManager.PERMISSION_NG;
      } else {
        state = NpPermissionManager.PERMISSION_DO_NOT_ASK;
      }
      NpPermissionManager.unitySendMessage(requestCode, state, NpPermissionManager.CALLBACK_METHOD_NAME);
    }
  }

  private void setAppForeground(boolean foreground) {
    SharedPreferences prefs = NpPushUtil.getSharedPreferences(getApplicationContext(), "appmanager");
    prefs.edit().putBoolean("appForeground", foreground).apply();
  }

  /**
   * A tapped push notification starts this activity with key2/p1/p2; they are kept as a push
   * received in the foreground is.
   */
  private void storePushData(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null || !extras.containsKey("key2")) {
      return;
    }
    NpPushData.getInstance().store(extras.getString("key2", ""), extras.getString("p1", ""),
        extras.getString("p2", ""));
  }
}
