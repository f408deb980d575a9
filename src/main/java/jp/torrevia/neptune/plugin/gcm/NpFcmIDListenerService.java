/*
 * Receives Firebase registration-token refreshes and stores the new token through
 * PushMessagerController.storeRegistrationId, using the application context of Unity's current
 * activity. When no activity is set, the refresh is dropped with only a warning.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.unity3d.player.UnityPlayer;

public class NpFcmIDListenerService extends FirebaseInstanceIdService {

  private static final String TAG = NpFcmIDListenerService.class.getSimpleName();

  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    if (UnityPlayer.currentActivity != null) {
      PushMessagerController.storeRegistrationId(
          UnityPlayer.currentActivity.getApplicationContext(),
          refreshedToken);
    } else {
      Log.w(TAG, "#=#=# UnityPlayer.currentActivity is null.");
    }
  }
}
