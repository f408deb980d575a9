/*
 * Channel id and user-visible channel name shared by both notification paths.
 */
package jp.torrevia.neptune.plugin.gcm;

public class NpPushConstants {

  // android 8.0以上の場合はChannelIdが必須
  public static final String CHANNEL_ID = "jumpers_channel_id";
  public static final String NOTIFICATION_NAME = "プッシュ通知";
}
