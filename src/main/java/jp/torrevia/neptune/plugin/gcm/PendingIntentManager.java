/*
 * One process-wide map, reached through getInstance, that lets a local push's PendingIntent be
 * stored when it is scheduled and found or dropped later by the same id.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the PendingIntent of each scheduled local push under its id.
 */
public class PendingIntentManager {

  // シングルトン
  private static PendingIntentManager instance = new PendingIntentManager();

  /**
   * Kept only in memory; a second put under one id replaces the first.
   */
  private Map<String, PendingIntent> mIntents = new HashMap<String, PendingIntent>();

  public static PendingIntentManager getInstance() {
    return instance;
  }

  public void putPendingIntent(String id, PendingIntent intent) {
    mIntents.put(id, intent);
  }

  public PendingIntent getPendingIntent(String id) {
    // Null for an id never stored or already removed.
    return mIntents.get(id);
  }

  public void removePendingIntent(String id) {
    mIntents.remove(id);
  }
}
