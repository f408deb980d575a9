/*
 * Writes the push token under "registration_id" in the "pushmanager" preferences, opened through
 * NpPushUtil.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push token in prefs "pushmanager".
 */
public class PushMessagerController {

  private static final String PROPERTY_REG_ID = "registration_id";

  public static void storeRegistrationId(Context context, String regId) {
    SharedPreferences.Editor editor = NpPushUtil.getSharedPreferences(context, "pushmanager").edit();
    editor.putString(PROPERTY_REG_ID, regId);
    // apply() makes the value readable at once but saves it to disk in the background.
    editor.apply();
  }
}
