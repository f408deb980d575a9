/*
 * Posts a notification when a broadcast arrives, then clears the stored records for it. onReceive
 * reads the message text, an id string and an integer request id from the intent extras. On
 * Android 8.0 and later it first registers the notification channel. It then posts the
 * notification built by buildNotification under the request id. Finally it deletes the id's key
 * from the "pushmanager" preferences and passes the same id to
 * PendingIntentManager.removePendingIntent, so both records are dropped only after the
 * notification has been posted.
 */
package jp.torrevia.neptune.plugin.gcm;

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
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import jp.torrevia.neptune.MainActivity;

public class LocalPushReceiver extends WakefulBroadcastReceiver {
  private static final String TAG = LocalPushReceiver.class.getSimpleName();
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "onReceive");
    String msg = intent.getStringExtra("msg");
    String id = intent.getStringExtra("id");
    // pushReqId is used as the notification id and defaults to 0 when the extra is absent, so two
    // broadcasts with the same value replace each other's notification.
    int pushReqId = intent.getIntExtra("pushReqId", 0);
    Log.i(TAG, msg);
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel whose id already exists leaves its settings in place, so running this
      // on every broadcast is harmless.
      NotificationChannel mChannel = new NotificationChannel(NpPushConstants.CHANNEL_ID, NpPushConstants.NOTIFICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT);
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.WHITE);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      mNotificationManager.createNotificationChannel(mChannel);
      
      NotificationCompat.Builder builder = buildNotification(context, msg);
      
      mNotificationManager.notify(pushReqId, builder.build());
      
    } else {
      NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationCompat.Builder builder = buildNotification(context, msg);

      mNotificationManager.notify(pushReqId, builder.build());
    }
    
    SharedPreferences prefs = NpPushUtil.getSharedPreferences(context, "pushmanager");
    SharedPreferences.Editor editor = prefs.edit();
    // The preference key is the "id" extra, not pushReqId; the two identify the entry in different
    // stores.
    editor.remove(id);
    // apply commits to memory at once and writes to disk in the background, so onReceive does not
    // block on the write.
    editor.apply();
    
    // PendingIntent(key: id)の削除
    PendingIntentManager intentManager = PendingIntentManager.getInstance();
    intentManager.removePendingIntent(id);
  }
  
  /**
   * Builds a text notification that reopens MainActivity when tapped; its title and icons are
   * found by resource name in the host package.
   */
  private NotificationCompat.Builder buildNotification(Context context, String msg) {     
    Intent startIntent = new Intent(context, MainActivity.class);
    startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
    // Request code 0 and no extras, so every notification from this receiver opens MainActivity
    // the same way.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, 0);
       
    String packageName = context.getPackageName();
    int icon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
    int titleId = context.getResources().getIdentifier("app_name", "string", packageName);
    String title = context.getString(titleId);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(title);
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
    builder.setAutoCancel(true);
    builder.setContentText(msg);    
    builder.setContentIntent(contentIntent);
    
    // From Lollipop on, a "notification_icon" drawable is preferred as the small icon and app_icon
    // is the fallback when getIdentifier returns 0; app_icon is also decoded as the large icon.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {         
      int smallIconID = context.getResources().getIdentifier("notification_icon", "drawable", packageName);
      if(smallIconID == 0) {                    
        smallIconID = icon;
      }
      
      builder.setSmallIcon(smallIconID);
      
      Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);                    
      builder.setLargeIcon(largeIcon);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setChannelId(NpPushConstants.CHANNEL_ID);
      }

    } else {            
      // Older versions get only a ticker line and the app icon.
      builder.setTicker(title);
      builder.setSmallIcon(icon);
    }
    
    return builder;
  }
}
