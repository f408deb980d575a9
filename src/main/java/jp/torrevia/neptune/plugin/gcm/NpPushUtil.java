/*
 * Opens a named preferences file in private mode; used for the "pushmanager" and "appmanager"
 * stores.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public class NpPushUtil {
  public static SharedPreferences getSharedPreferences(Context context, String name) {
    return context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}
