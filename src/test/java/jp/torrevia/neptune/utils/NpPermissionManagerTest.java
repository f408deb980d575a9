/*
 * Robolectric tests that drive the NpPermissionManager singleton against a freshly launched
 * MainActivity, plus a check of NPResource name lookups. Each test reads the request that the
 * shadow activity recorded, or feeds answers back through onRequestPermissionsResult. It then
 * compares EngineLog.sent() as a string with the expected messages. Each expected message is a
 * RESULT or STATE prefix followed by a JSON payload.
 */
package jp.torrevia.neptune.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import jp.torrevia.neptune.EngineLog;
import jp.torrevia.neptune.MainActivity;
import jp.torrevia.neptune.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NpPermissionManagerTest {

  /**
   * This is the platform permission string that the request must carry, unlike
   * NpPermissionManager.CAMERA, which the test expects as the request code.
   */
  private static final String CAMERA = Manifest.permission.CAMERA;
  /**
   * The trailing space separates the prefix from the JSON payload, so the expected strings are
   * built by plain concatenation.
   */
  private static final String RESULT = "Neptune.Common.NpPermissionSingleton OnRequestPermissionsResult ";
  private static final String STATE = "Neptune.Common.NpPermissionSingleton OnPermissionsStateCheckResult ";

  private MainActivity activity;
  /**
   * The instance is taken when the test object is built, before launch() creates the activity.
   */
  private final NpPermissionManager manager = NpPermissionManager.getInstance();

  @Before
  public void launch() {
    // setup() takes the activity through create, start and resume, so it can take requests and
    // results.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The comparison is by exact string, so key order matters; json(5, 0) gives
   * {"permissionState":0,"permission":5}.
   */
  private static String json(int permission, int state) {
    return "{\"permissionState\":" + state + ",\"permission\":" + permission + "}";
  }

  @Test
  public void requestAsksWithThePermissionIdAndReportsTheAnswer() {
    manager.requestPermissions(NpPermissionManager.CAMERA);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(NpPermissionManager.CAMERA, request.requestCode);
    assertEquals(CAMERA, request.requestedPermissions[0]);

    // A granted answer is expected to give the PERMISSION_OK message.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The rationale flag is set before the next denial, which is expected to report PERMISSION_NG
    // rather than PERMISSION_DO_NOT_ASK.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    // With the rationale cleared, the same denial is expected to report PERMISSION_DO_NOT_ASK.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});

    // Nothing is reported before the user answers the first request.
    assertEquals("[" + RESULT + json(5, NpPermissionManager.PERMISSION_OK)
        + ", " + RESULT + json(5, NpPermissionManager.PERMISSION_NG)
        + ", " + RESULT + json(5, NpPermissionManager.PERMISSION_DO_NOT_ASK) + "]",
        EngineLog.sent().toString());
  }

  @Test
  public void permissionBranches() {
    // With a rationale the request asks without DO_NOT_ASK first.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    manager.requestPermissions(NpPermissionManager.CAMERA);
    assertEquals(NpPermissionManager.CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
    // With the rationale shown, the state check is expected to report PERMISSION_NG, and after
    // clearing it, PERMISSION_DO_NOT_ASK.
    manager.isCheckPermissionState(NpPermissionManager.CAMERA);
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
    manager.isCheckPermissionState(NpPermissionManager.CAMERA);
    assertFalse(NpPermissionManager.isCheckPermission(NpPermissionManager.CAMERA));

    // Granted: OK at once, with no request.
    shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    manager.requestPermissions(NpPermissionManager.CAMERA);
    manager.isCheckPermissionState(NpPermissionManager.CAMERA);
    assertTrue(NpPermissionManager.isCheckPermission(NpPermissionManager.CAMERA));
    // An id the manager does not know gives false even after the camera permission is granted.
    assertFalse(NpPermissionManager.isCheckPermission(99));

    assertEquals("[" + STATE + json(5, NpPermissionManager.PERMISSION_NG)
        + ", " + STATE + json(5, NpPermissionManager.PERMISSION_DO_NOT_ASK)
        + ", " + RESULT + json(5, NpPermissionManager.PERMISSION_OK)
        + ", " + STATE + json(5, NpPermissionManager.PERMISSION_OK) + "]",
        EngineLog.sent().toString());
  }

  @Test
  public void enableDebugLogSwitchesDebugOutput() {
    manager.enableDebugLog(true);
    manager.isCheckPermissionState(NpPermissionManager.CAMERA);
    // With debug on, one state check writes two lines under this tag.
    assertEquals(2, ShadowLog.getLogsForTag("NpPermissionManager").size());
    manager.enableDebugLog(false);
    manager.isCheckPermissionState(NpPermissionManager.CAMERA);
    // The count stays at two, so the check logs nothing once debug is off.
    assertEquals(2, ShadowLog.getLogsForTag("NpPermissionManager").size());
  }

  @Test
  public void resourcesAreFoundByName() {
    assertEquals(R.drawable.skip, NPResource.getResourceId("skip", "drawable"));
    // An unknown name gives 0 rather than an exception.
    assertEquals(0, NPResource.getResourceId("missing", "drawable"));
    assertNull(NPResource.getStyleableIntArray("missing"));
  }
}
