/*
 * Drives the push plug-in under Robolectric by handing data maps to NpFcmListenerService and
 * intents to LocalPushReceiver, then reads the outcome from the shadow NotificationManager, the
 * recorded activity starts, NpPushData and the messages EngineLog collects. Notifications are
 * looked up by the id that the payload's reqId, or pushReqId for local pushes, picks. NpPushData,
 * PendingIntentManager and NotificationIdManager are singletons whose state outlives a single
 * call, so NpPushData is cleared before checks that a stale value could otherwise pass.
 */
package jp.torrevia.neptune.plugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.torrevia.neptune.EngineLog;
import jp.torrevia.neptune.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /**
   * Pairs alternate arguments, so ("key2", "hi", "p1", "a") gives {key2=hi, p1=a}; an odd count
   * throws on the unpaired last key.
   */
  private static Map<String, String> payload(String... keyValues) {
    Map<String, String> data = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      data.put(keyValues[i], keyValues[i + 1]);
    }
    return data;
  }

  /**
   * Each push sets up a fresh service, running its onCreate, and delivers one message.
   */
  private void push(String... keyValues) {
    Robolectric.setupService(NpFcmListenerService.class)
        .onMessageReceived(new RemoteMessage(payload(keyValues)));
  }

  private Notification posted(int id) {
    // Null when nothing was posted under that id, which awaitNotification polls on.
    return shadowOf(nm).getNotification(id);
  }

  @Test
  public void tokenRefreshStoresTheTokenOnlyWithAnEngineActivity() {
    // With no engine activity, the refresh must leave the token unstored.
    UnityPlayer.currentActivity = null;
    Robolectric.setupService(NpFcmIDListenerService.class).onTokenRefresh();
    assertFalse(app.getSharedPreferences("pushmanager", 0).contains("registration_id"));

    // Launching MainActivity sets UnityPlayer.currentActivity, after which the same refresh stores
    // the Firebase token.
    Robolectric.buildActivity(MainActivity.class).setup();
    Robolectric.setupService(NpFcmIDListenerService.class).onTokenRefresh();
    assertEquals(FirebaseInstanceId.getInstance().getToken(),
        app.getSharedPreferences("pushmanager", 0).getString("registration_id", null));
  }

  @Test
  public void backgroundPushPostsANotificationWhoseTapHandsThePushToMainActivity() throws Exception {
    // No activity is running, so this goes to the status bar under reqId 5.
    push("key2", "Sale starts now", "p1", "shop", "p2", "7", "reqId", "5");

    Notification n = posted(5);
    assertEquals("Neptune", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sale starts now", n.extras.getString(Notification.EXTRA_TEXT));

    // Cleared so the checks below pass only if the tap stores the push anew.
    NpPushData.getInstance().clear();
    // Sending the content intent only records the activity start; building MainActivity with that
    // intent runs onCreate, which hands key2, p1 and p2 to NpPushData.
    n.contentIntent.send();
    Intent tapped = shadowOf(app).getNextStartedActivity();
    // store puts message, p1 and p2 in a HashMap, and the JSON follows that map's iteration order,
    // fixed here as p1, p2, message.
    String json = "{\"p1\":\"shop\",\"p2\":\"7\",\"message\":\"Sale starts now\"}";
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped).setup();
    assertTrue(NpPushData.getInstance().getPushAction());
    assertEquals(json, NpPushData.getInstance().getParamJson());

    // Tapped while MainActivity is running: the push arrives through onNewIntent.
    NpPushData.getInstance().clear();
    // newIntent drives onNewIntent, the path taken when MainActivity is already up.
    main.newIntent(tapped);
    assertEquals(json, NpPushData.getInstance().getParamJson());
  }

  @Test
  public void pictureUrlPostsBigPictureAfterTheDownload() throws Exception {
    File png = new File(app.getFilesDir(), "picture.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Screen off with p4 set to 1 also starts PushDialogActivity; p3 points at the 4x4 PNG written
    // just above, so the picture loads without a network.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    push("key2", "look", "p1", "x", "p3", png.toURI().toString(), "reqId", "6", "p4", "1");

    // The picture notification is posted only once the load finishes, so this polls instead of
    // reading at once.
    Notification n = awaitNotification(6);
    assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
    // The channel named by the notification must already be registered.
    assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    assertEquals(PushDialogActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void foregroundPushGoesToTheEngineInsteadOfTheStatusBar() {
    // setup() resumes the activity, so the app counts as in the foreground.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.setOnMessageObjName("PushReceiver");
    push("key2", "hi", "p1", "a", "p2", "b");

    // With p1 present and the app in the foreground, nothing reaches the status bar.
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    assertTrue(NpPushData.getInstance().getPushAction());
    assertEquals("{\"p1\":\"a\",\"p2\":\"b\",\"message\":\"hi\"}", NpPushData.getInstance().getParamJson());
    // The trailing space is the empty argument after the method name.
    assertEquals("[PushReceiver OnMessage ]", EngineLog.sent().toString());
  }

  @Test
  public void sleepingScreenStartsTheDialogActivity() {
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    // p4 set to 1 with the screen off starts the dialog activity with the push's extras.
    push("key2", "wake up", "p4", "1");

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PushDialogActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("wake up", started.getStringExtra("key2"));
  }

  @Test
  public void pushBranches() throws Exception {
    // reqId missing: 100; a payload without p1 goes to the status bar even in the foreground.
    Robolectric.buildActivity(MainActivity.class).setup();
    // No reqId means id 100, and a missing p1 sends even a foreground push to the status bar.
    push("key2", "no p1");
    assertEquals("no p1", posted(100).extras.getString(Notification.EXTRA_TEXT));

    // A non-numeric reqId posts nothing.
    nm.cancelAll();
    // "abc" can't be read as an id, so nothing is posted and no exception leaves push.
    push("key2", "bad", "reqId", "abc");
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    // p4 with the screen on shows no dialog.
    push("key2", "awake", "p4", "1", "reqId", "3");
    assertEquals("awake", posted(3).extras.getString(Notification.EXTRA_TEXT));
    // Null means no activity was started, so no dialog while the screen is on.
    assertNull(shadowOf(app).getNextStartedActivity());

    // A failed picture download still posts the text notification.
    push("key2", "no picture", "p3", "file:/nonexistent.png", "reqId", "4");
    // Loading the missing file fails, yet the text notification still comes.
    Notification n = awaitNotification(4);
    assertEquals("no picture", n.extras.getString(Notification.EXTRA_TEXT));
    assertFalse(n.extras.containsKey(Notification.EXTRA_PICTURE));
  }

  /**
   * Tries up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so work
   * posted back to it runs; returns null if the notification never shows.
   */
  private Notification awaitNotification(int id) throws InterruptedException {
    for (int i = 0; i < 500 && posted(id) == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return posted(id);
  }

  @Test
  public void dialogShowsThePushAndItsButtonsFinishTheActivity() {
    Intent intent = new Intent(app, PushDialogActivity.class).putExtra("key2", "wake up");

    // setup() creates the activity with no saved state, so it shows the fragment.
    ActivityController<PushDialogActivity> open = Robolectric.buildActivity(PushDialogActivity.class, intent).setup();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Neptune", shadowOf(dialog).getTitle().toString());
    assertEquals("wake up", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs anything the click posted to the main looper before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    // The positive button opens MainActivity and finishes the dialog activity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(open.get().isFinishing());

    ActivityController<PushDialogActivity> close = Robolectric.buildActivity(PushDialogActivity.class, intent).setup();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The negative button also finishes it.
    assertTrue(close.get().isFinishing());

    ActivityController<PushDialogActivity> back = Robolectric.buildActivity(PushDialogActivity.class, intent).setup();
    // Canceling, as back would, finishes the activity too.
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(back.get().isFinishing());
  }

  @Test
  public void localPushPostsAndForgetsItsEntry() {
    // Seeds both records a scheduled local push leaves, so the receiver's cleanup can be seen.
    app.getSharedPreferences("pushmanager", 0).edit().putString("42", "scheduled").commit();
    PendingIntentManager.getInstance().putPendingIntent("42",
        PendingIntent.getBroadcast(app, 42, new Intent(app, LocalPushReceiver.class), 0));

    new LocalPushReceiver().onReceive(app, new Intent().putExtra("msg", "Your stamina is full")
        .putExtra("id", "42").putExtra("pushReqId", 8));

    // pushReqId 8 picks the id; both the "42" preference and its PendingIntent are gone after
    // posting.
    assertEquals("Your stamina is full", posted(8).extras.getString(Notification.EXTRA_TEXT));
    assertFalse(app.getSharedPreferences("pushmanager", 0).contains("42"));
    assertNull(PendingIntentManager.getInstance().getPendingIntent("42"));

    // Without pushReqId the notification goes under 0.
    new LocalPushReceiver().onReceive(app, new Intent().putExtra("msg", "zero").putExtra("id", "43"));
    // A missing pushReqId falls back to 0.
    assertEquals("zero", posted(0).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void notificationIdsRunFromOneToTenThenStartAgain() {
    // The ids step from 1 to 10 and wrap to 1; the test expects this to be the first getId of its
    // run.
    NotificationIdManager ids = NotificationIdManager.getInstance();
    for (int i = 1; i <= 10; i++) {
      assertEquals(i, ids.getId());
    }
    assertEquals(1, ids.getId());
    assertEquals(2, ids.getId());
  }
}
