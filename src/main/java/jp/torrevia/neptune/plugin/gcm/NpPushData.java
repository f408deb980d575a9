package jp.torrevia.neptune.plugin.gcm;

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
