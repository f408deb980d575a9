package jp.torrevia.neptune.plugin.gcm;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * Holds the last push that opened or reached the running app, for Unity to read.
 */
public class NpPushData {

  // シングルトン
  private static NpPushData instance = new NpPushData();

  private boolean mPushAction = false;
  private String mParamJson = "";

  public static NpPushData getInstance() {
    return instance;
  }

  public void clear() {
    mPushAction = false;
    mParamJson = "";
  }

  /**
   * Keeps one push for Unity to read: pushAction true and {message, p1, p2} as JSON.
   */
  public void store(String message, String p1, String p2) {
    clear();
    setPushAction(true);
    Map<String, String> pushParamMap = new HashMap<String, String>();
    pushParamMap.put("message", message);
    pushParamMap.put("p1", p1);
    pushParamMap.put("p2", p2);
    setParamJson(JSON.encode(pushParamMap));
  }

  public void setPushAction(boolean pushAction) {
    mPushAction = pushAction;
  }

  public boolean getPushAction() {
    return mPushAction;
  }

  public void setParamJson(String paramJson) {
    mParamJson = paramJson;
  }

  public String getParamJson() {
    return mParamJson;
  }
}
