/*
 * Exercises ZCV's static API under Robolectric. @Before gives it the application and a project id
 * ahead of each test. One test checks the unlicensed notice from initialize(). One follows the
 * permission calls into PermissionsActivity and back through its result. One creates, uses and
 * destroys an object of each engine group against one pipeline. Handles work as in normal use: the
 * pipeline first, the objects built against it, and destroy calls before the pipeline goes.
 */
package com.velvaro.zcv;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The library as the engine drives it, with the engine's stand-in (stubs/) behind ZCV. */
@RunWith(RobolectricTestRunner.class)
public class ZCVTest
{
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void startUp()
  {
    // Both setters run before every test, and the notices below name this application's package.
    ZCV.android_application_context_set(app);
    ZCV.analytics_project_id_set("project");
  }

  @Test
  public void initializeShowsTheUnlicensedNoticeNamingThePackage()
  {
    ZCV.initialize();
    assertTrue(ShadowToast.getTextOfLatestToast().contains("Unlicensed - please register this app's identity (com.velvaro.zcv)"));
  }

  @Test
  public void permissionsJoinThePermissionScreen()
  {
    assertFalse(ZCV.permission_granted_camera());
    assertFalse(ZCV.permission_granted_all());
    // Motion reports granted while camera does not, so permission_granted_all fails only on the
    // camera.
    assertTrue(ZCV.permission_granted_motion());
    assertFalse(ZCV.permission_denied_any());

    // The request starts an activity, which the test rebuilds from the started Intent.
    ZCV.permission_request_camera();
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());

    // Denying in the shadow first makes the application's state match the answer given next.
    shadowOf(app).denyPermissions(CAMERA);
    ShadowActivity shadow = shadowOf(Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get());
    PermissionsActivityTest.answer(shadow, PackageManager.PERMISSION_DENIED);
    assertTrue(ZCV.permission_denied_camera());
    assertTrue(ZCV.permission_denied_any());
    // Only the camera was denied, so motion is not reported as denied.
    assertFalse(ZCV.permission_denied_motion());

    ZCV.permission_denied_ui();
    assertTrue(ShadowToast.getTextOfLatestToast().contains("grant access from your Settings app"));

    shadowOf(app).grantPermissions(CAMERA);
    // Clearing here means the later assertNull sees only activities started by request_all and
    // request_ui.
    shadowOf(app).clearNextStartedActivities();
    assertTrue(ZCV.permission_granted_all());
    assertFalse(ZCV.permission_denied_camera());
    ZCV.permission_request_all();
    ZCV.permission_request_ui();
    // With the camera granted, neither request starts an activity.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /** Calls into each engine group, so that a declaration the engine doesn't link fails here. */
  @Test
  public void everyEngineGroupLinks()
  {
    int pipeline = ZCV.pipeline_create();
    int camera = ZCV.camera_source_create(pipeline, ZCV.camera_default_device_id(true));
    ZCV.camera_source_start(camera);
    ZCV.pipeline_motion_accelerometer_submit(pipeline, 0.1, 0, -9.8f, 0);
    float[] model = {500, 500, 320, 240, 0, 0};
    // 16 bytes match the 4 by 4 size passed with them.
    ZCV.pipeline_camera_frame_submit(camera, new byte[16], 4, 4, 0, model);
    ZCV.pipeline_frame_update(pipeline);
    // The pose and the inverted projection each come back as 16 floats.
    assertEquals(16, ZCV.pipeline_camera_pose_default(pipeline).length);
    // The camera is destroyed early. The trackers below need only the pipeline handle.
    ZCV.camera_source_destroy(camera);
    assertEquals(16, ZCV.invert(ZCV.projection_matrix_from_camera_model(model, 640, 480)).length);

    int image = ZCV.image_tracker_create(pipeline);
    ZCV.image_tracker_target_load_from_memory(image, new byte[8]);
    ZCV.image_tracker_destroy(image);
    int barcode = ZCV.barcode_finder_create(pipeline);
    ZCV.barcode_finder_formats_set(barcode, 5);
    ZCV.barcode_finder_destroy(barcode);
    int face = ZCV.face_tracker_create(pipeline);
    ZCV.face_tracker_model_load_default(face);
    ZCV.face_tracker_destroy(face);
    int world = ZCV.instant_world_tracker_create(pipeline);
    ZCV.instant_world_tracker_anchor_pose_set_from_camera_offset(world, 0, 0, -5, 0);
    ZCV.instant_world_tracker_destroy(world);
    int mesh = ZCV.face_mesh_create();
    ZCV.face_mesh_load_default(mesh);
    ZCV.face_mesh_destroy(mesh);
    // The pipeline goes last, after every object created against it.
    ZCV.pipeline_destroy(pipeline);
  }
}
