/*
 * Stand-in for the push service's token service (firebase-iid 17 and older). The push service
 * calls onTokenRefresh when it has issued a new token; it binds to nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
  public void onTokenRefresh() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
