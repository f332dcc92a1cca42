/*
 * Drives PermissionsActivity under Robolectric. The intent that launch() starts is checked to
 * carry CAMERA and is built into the activity, whose setup makes the permission request. answer()
 * then delivers the result through receiveResult, in the form the system dialog sends. Views and
 * strings are looked up by resource name. The tests check which panel is visible, whether the
 * activity finishes, the granted flag in its result intent, and the static cameraPermissionDenied
 * and cameraPermissionGranted queries.
 */
package com.velvaro.zcv;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest
{
  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the screen from the Intent that launch() starts, as Android would. */
  private PermissionsActivity launched()
  {
    // launch() only starts an Intent, so the test takes that Intent from the application shadow.
    // setup() then runs the activity's lifecycle.
    PermissionsActivity.launch(app);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(CAMERA, intent.getStringExtra(PermissionsActivity.EXTRA_PERMISSION));
    return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
  }

  private View view(PermissionsActivity activity, String name)
  {
    // Looking views up by name avoids the generated R class. An unknown name gives identifier 0.
    return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
  }

  private String string(String name)
  {
    return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
  }

  private static boolean granted(ShadowActivity shadow)
  {
    // The default is true, so a false result means the extra is present and false.
    return shadow.getResultIntent().getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, true);
  }

  /** Answers the pending permission request through the framework, as the system's dialog would. */
  static void answer(ShadowActivity shadow, int result)
  {
    // The results are returned under the framework's permission-request extra keys with RESULT_OK.
    // The method is package-visible so ZCVTest can reuse it.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {CAMERA})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
  }

  // The only test that delivers request results, as cameraPermissionDenied remembers one per process.
  @Test
  public void deniedThenRetriedThenGranted()
  {
    assertFalse(PermissionsActivity.cameraPermissionDenied(app));
    PermissionsActivity activity = launched();
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
    assertArrayEquals(new String[] {CAMERA}, first.requestedPermissions);
    assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());

    // The shadow's permission state is changed before answering, so the application's state agrees
    // with the delivered result.
    shadowOf(app).denyPermissions(CAMERA);
    answer(shadow, PERMISSION_DENIED);
    // After a denial, the denied panel shows the camera-required text and detail. The activity
    // stays open with granted false, and the static query now reports denied.
    assertEquals(View.VISIBLE, view(activity, "erPermissionDenied").getVisibility());
    assertEquals(string("erCameraPermissionRequired"), ((TextView) view(activity, "erCameraAccessDeniedText")).getText().toString());
    assertEquals(string("erCameraPermissionDetail"), ((TextView) view(activity, "erPermissionsDetail")).getText().toString());
    assertFalse(granted(shadow));
    assertFalse(activity.isFinishing());
    assertTrue(PermissionsActivity.cameraPermissionDenied(app));
    assertFalse(PermissionsActivity.cameraPermissionGranted(app));

    // Retry makes a new request object, not the same one, and shows the trying panel again.
    view(activity, "erPermissionRetryButton").performClick();
    assertNotSame(first, shadow.getLastRequestedPermission());
    assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());

    shadowOf(app).grantPermissions(CAMERA);
    // A grant finishes the activity with granted true and clears the denied state that the static
    // queries report.
    answer(shadow, PERMISSION_GRANTED);
    assertTrue(granted(shadow));
    assertTrue(activity.isFinishing());
    assertTrue(PermissionsActivity.cameraPermissionGranted(app));
    assertFalse(PermissionsActivity.cameraPermissionDenied(app));
  }

  @Test
  public void cancelAndBackFinishWithoutPermission()
  {
    PermissionsActivity activity = launched();
    // Cancel finishes the activity with granted false.
    view(activity, "erPermissionCancelButton").performClick();
    assertTrue(activity.isFinishing());
    assertFalse(granted(shadowOf(activity)));

    // A second launch gives a fresh activity. Back gives the same result as Cancel.
    activity = launched();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertFalse(granted(shadowOf(activity)));
  }

  @Test
  public void notices()
  {
    PermissionsActivity.permissionDeniedUI(app);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("Settings"));
    // The notice names the package string it is given.
    PermissionsActivity.err(app, "com.example.host");
    assertTrue(ShadowToast.getTextOfLatestToast().contains("Unlicensed - please register this app's identity (com.example.host)"));
  }
}
