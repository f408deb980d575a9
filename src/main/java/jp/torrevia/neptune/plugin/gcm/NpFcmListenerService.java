/*
 * Handles incoming Firebase data messages. A payload containing "p1" while the "appmanager"
 * preferences flag the app as foreground is stored in NpPushData and signalled to Unity, with no
 * notification. Every other non-empty payload goes to sendNotification. That method either posts
 * the notification at once or, when "p3" holds a URL, starts sendBigPictureNotification, which
 * downloads the image and posts later through the same buildNotification. A non-empty "p4" can
 * also open PushDialogActivity when the screen is off. Payload keys used: key2 message text, p1/p2
 * parameters, reqId notification id.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jp.torrevia.neptune.MainActivity;
import jp.torrevia.neptune.utils.NpLog;

public class NpFcmListenerService extends FirebaseMessagingService {

  private static final String TAG = NpFcmListenerService.class.getSimpleName();
  private static final String CB_NAME_ONMESSAGE = "OnMessage";

  @SuppressLint("WrongThread")
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Any exception thrown while routing or posting is printed and swallowed, so a bad payload
    // ends here.
    try {
      NpLog.d(TAG, "onMessageReceived");

      Map<String, String> data = message.getData();
      // An empty data map produces only a warning.
      if (data.size() <= 0) {
        NpLog.w(TAG, "data is empty.");

      } else if (data.containsKey("p1")) {
        // 既定のペイロードであれば
        // アプリ起動中かを判定してappForegroundがtrueの場合は
        // Unityコールバックを実行する
        SharedPreferences prefs = NpPushUtil
            .getSharedPreferences(getApplicationContext(), "appmanager");
        // The flag defaults to false, so if it was never written the message is shown as a
        // notification.
        boolean activityVisible = prefs.getBoolean("appForeground", false);
        
        if (activityVisible) {
          // アプリ起動中の場合はステータスバーに表示せず、Json文字列取得時に利用するデータ格納
          String pushMsg = getMapString(data, "key2", "");
          String pushParam_1 = getMapString(data, "p1", "");
          String pushParam_2 = getMapString(data, "p2", "");
          // The Unity callback carries an empty string, so the message reaches Unity only through
          // this stored data.
          NpPushData.getInstance().store(pushMsg, pushParam_1, pushParam_2);
          
          // C#のコールバック
          UnityPlayer.UnitySendMessage(
              ((MainActivity) UnityPlayer.currentActivity).getOnMessageObjName(),
              CB_NAME_ONMESSAGE, "");

        } else {
          // アプリ非アクティブ時のみステータスバーにPush通知を表示する
          sendNotification(data);
        }
        
      } else {
        // Payloads without "p1" always produce a notification, whatever the foreground state.
        sendNotification(data);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 通知を表示する
   */
  private void sendNotification(Map<String, String> data) throws Exception {
    // reqId defaults to "100" and is later parsed with Integer.parseInt. A non-numeric value
    // throws NumberFormatException: on the immediate path it reaches onMessageReceived's catch,
    // and on the picture path it is caught in onPostExecute.
    String reqId = getMapString(data, "reqId", "100");
    Context context = getApplicationContext();
    String url = getMapString(data, "p3", "");
    // Only the presence of "p4" matters; its value is never read.
    boolean dialog = getMapString(data, "p4", "").length() > 0;
    NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel mChannel =
          new NotificationChannel(NpPushConstants.CHANNEL_ID, NpPushConstants.NOTIFICATION_NAME,
              NotificationManager.IMPORTANCE_DEFAULT);
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.WHITE);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      mNotificationManager.createNotificationChannel(mChannel);
    }

    // With a non-blank "p3" URL, the task fetches the picture and posts the notification later.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
        && url.trim().length() > 0) {
      // URLが渡され、api16より上の場合はBigPictureを表示する
      new sendBigPictureNotification(context, data).execute(reqId, url);
    } else {
      // Reached with no URL, or on API 16 and below: the notification is built without an image
      // and posted at once.
      NotificationCompat.Builder builder = buildNotification(context, data, null);

      // Reusing a reqId replaces the earlier notification that has the same id.
      mNotificationManager.notify(Integer.parseInt(reqId), builder.build());
    }

    // スリープ状態であればダイアログを呼び出す
    if (dialog) {
      // This runs whichever path was taken, so on the picture path the dialog can open before the
      // notification appears.
      showSleepDialog(data);
    }
  }

  /**
   * The tap intent carries key2, p1 and p2 to MainActivity. With request code 0 and
   * FLAG_UPDATE_CURRENT, all notifications share one PendingIntent whose extras are replaced by
   * the latest build.
   */
  private NotificationCompat.Builder buildNotification(Context context, Map<String, String> data,
      Bitmap img) {
    Bundle bundle = new Bundle();
    bundle.putString("key2", getMapString(data, "key2", ""));
    bundle.putString("p1", getMapString(data, "p1", ""));
    bundle.putString("p2", getMapString(data, "p2", ""));

    Intent startIntent = new Intent(context, MainActivity.class);
    startIntent.putExtras(bundle);
    startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    PendingIntent contentIntent =
        PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    String packageName = context.getPackageName();
    int icon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
    int titleId = context.getResources().getIdentifier("app_name", "string", packageName);
    String title = context.getString(titleId);

    String msg = getMapString(data, "key2", "");
    String url = getMapString(data, "p3", "");

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(title);
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
    builder.setAutoCancel(true);
    builder.setContentText(msg);
    builder.setContentIntent(contentIntent);

    // The picture style replaces the text style only when there is a URL and a decoded image; a
    // failed download keeps the text style.
    if (url != null && url.trim().length() > 0
        && img != null) {
      // URLが渡されている場合はBigPictureのStyleを利用する
      // (api16以上のみ対応)
      final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
      style.bigPicture(img);
      builder.setStyle(style);
    }

    // Same icon rules as the text-only path: "notification_icon" preferred from Lollipop on, with
    // app_icon as the fallback.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
      int smallIconID =
          context.getResources().getIdentifier("notification_icon", "drawable", packageName);
      if (smallIconID == 0) {
        smallIconID = icon;
      }

      builder.setSmallIcon(smallIconID);

      Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
      builder.setLargeIcon(largeIcon);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setChannelId(NpPushConstants.CHANNEL_ID);
      }

    } else {
      builder.setTicker(title);
      builder.setSmallIcon(icon);
    }

    return builder;
  }

  private void showSleepDialog(Map<String, String> extras) {
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    boolean isSleep = false;

    // isInteractive is used from Lollipop on, isScreenOn below; either way a dark screen counts as
    // asleep.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
      if (!pm.isInteractive()) {
        isSleep = true;
      }
    } else {
      if (!pm.isScreenOn()) {
        isSleep = true;
      }
    }

    if (isSleep) {
      Bundle bundle = new Bundle();
      bundle.putString("key2", getMapString(extras, "key2", ""));

      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context. Only
      // key2 is passed to the dialog.
      Intent i = new Intent(getApplicationContext(), PushDialogActivity.class);
      i.putExtras(bundle);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplicationContext().startActivity(i);
    }
  }

  /**
   * A null map yields "" rather than defaultVal; a missing key yields defaultVal. Example: with no
   * "reqId" key, getMapString(data, "reqId", "100") returns "100".
   */
  private String getMapString(Map<String, String> data, String key, String defaultVal) {
    String val = "";
    if (data == null) {
      Log.w(TAG, "getMapString : data is null.");
    } else {
      val = data.get(key);
      if (val == null) {
        val = defaultVal;
      }
    }

    return val;
  }

  /**
   * Downloads the image off the main thread in doInBackground, where params[0] is reqId and
   * params[1] is the URL. onPostExecute then builds and posts the notification on the main thread.
   */
  private class sendBigPictureNotification extends AsyncTask<String, Void, Bitmap> {

    Context context;
    String reqId;
    Map<String, String> mData;

    public sendBigPictureNotification(Context context, Map<String, String> data) {
      super();
      this.context = context;
      this.mData = data;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      // パラメータの最初の文字列はreqId, 2番目はURL
      reqId = params[0];

      // URLから画像を取得する
      try (InputStream in = new URL(params[1]).openStream()) {
        // decodeStream returns null for data it cannot decode, and then a text-style notification
        // is posted.
        return BitmapFactory.decodeStream(in);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // On a malformed URL or an I/O failure the result is null, and a plain text notification is
      // still posted.
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      super.onPostExecute(result);

      try {
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = buildNotification(context, mData, result);

        // reqId was assigned in doInBackground; AsyncTask runs onPostExecute after it, so the
        // value is already set here.
        mNotificationManager.notify(Integer.parseInt(reqId), builder.build());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
