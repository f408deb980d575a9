/*
 * Tests NpTwitter's share paths from a running MainActivity: explicit shares of text or a PNG to
 * the whitelisted package, the implicit share, and the results reported to the engine object
 * "NpTwitterSingleton". Each started intent is read along with its request code, and receiveResult
 * sends the result back through MainActivity.onActivityResult to NpTwitter. NpTwitter is a
 * singleton, so the whitelist is set again before every test.
 */
package jp.torrevia.neptune.plugin.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;

import jp.torrevia.neptune.EngineLog;
import jp.torrevia.neptune.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NpTwitterTest {

  /**
   * Used both as the whitelist entry and as the package the share activity is installed in.
   */
  private static final String SHARE_APP = "com.example.share";

  private MainActivity activity;
  private final NpTwitter twitter = NpTwitter.getInstance();

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    twitter.enableDebugLog(true);
    twitter.setAppWhiteList(SHARE_APP);
  }

  /**
   * Registers one activity in SHARE_APP that accepts ACTION_SEND for text/plain and image/png,
   * which the whitelist lookup needs in order to find it.
   */
  private void installShareApp() throws Exception {
    ComponentName share = new ComponentName(SHARE_APP, SHARE_APP + ".Share");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    filter.addDataType("image/png");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
  }

  private ShadowActivity.IntentForResult startedShare() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void tweetWithImageSharesTextOrImageWithTheWhitelistedAppOnly() throws Exception {
    installShareApp();

    // An empty image path picks the text share with RC_TWITTER.
    twitter.tweetWithImage(activity, "https://example.com/news", "", activity.getPackageName());
    ShadowActivity.IntentForResult started = startedShare();
    assertEquals(NpTwitter.RC_TWITTER, started.requestCode);
    // The started intent carries the actual send intent in EXTRA_INTENT, aimed at SHARE_APP.
    Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(SHARE_APP, send.getPackage());
    assertEquals("text/plain", send.getType());
    assertEquals("https://example.com/news", send.getStringExtra(Intent.EXTRA_TEXT));

    // The file is never created; only its path is used to build the content URI.
    File image = new File(activity.getFilesDir(), "shot.png");
    twitter.tweetWithImage(activity, "look", image.getAbsolutePath(), activity.getPackageName());
    started = startedShare();
    assertEquals(NpTwitter.RC_TWITTER_IMAGE, started.requestCode);
    send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The FileProvider authority maps the app's files folder to "files", so shot.png becomes
    // .../files/shot.png.
    assertEquals("content://jp.torrevia.neptune.fileprovider/files/shot.png", stream.toString());

    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    // RESULT_OK for the image request comes back as onTweetWithImageComplete with an empty
    // argument.
    assertEquals("[NpTwitterSingleton onTweetWithImageComplete ]", EngineLog.sent().toString());

    // The implicit share of an image sends it the same way, to any app. (FileProvider caches its
    // roots per process, so every FileProvider case stays in this test's files folder.)
    twitter.tweetWithImageImplicit(activity, "look", image.getPath(), activity.getPackageName());
    started = startedShare();
    assertEquals(NpTwitter.RC_TWITTER_IMAGE, started.requestCode);
    // The same content URI as the explicit share.
    assertEquals(stream, started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void shareBranches() {
    // No whitelisted app installed: "302" and nothing started.
    twitter.tweetWithImage(activity, "text", null, activity.getPackageName());
    // Without SHARE_APP installed nothing starts, and the engine gets onTweetWithImageFaild with
    // 302.
    assertEquals(null, startedShare());

    // The implicit share views the URL; its result comes back as onTweetComplete.
    twitter.tweetWithImageImplicit(activity, "https://example.com/intent/tweet", null, activity.getPackageName());
    ShadowActivity.IntentForResult started = startedShare();
    // With no image, the implicit share opens the URL with ACTION_VIEW.
    assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
    assertEquals("https://example.com/intent/tweet", started.intent.getDataString());
    // Even a canceled result is reported as onTweetComplete.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

    assertEquals("[NpTwitterSingleton onTweetWithImageFaild 302, NpTwitterSingleton onTweetComplete ]",
        EngineLog.sent().toString());

    // Reflects whether WRITE_EXTERNAL_STORAGE is granted, false until the grant below.
    assertFalse(NpTwitter.isStoragePermission(activity));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertTrue(NpTwitter.isStoragePermission(activity));
  }
}
