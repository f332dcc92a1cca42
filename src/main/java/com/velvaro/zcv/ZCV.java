/*
 * Declares the Java bindings of the native library "zcv". Every method is a static native call
 * with no Java body. Native objects are referred to by int handles that the create functions
 * return, the other calls take back and the matching destroy functions release. Poses, matrices,
 * camera models and mesh data come back as float arrays, and mesh indices come back as a short
 * array. The members fall into groups: the pipeline and its camera frames, camera sources, image,
 * barcode, face and instant world trackers, face meshes, and permissions.
 */
package com.velvaro.zcv;

import android.content.Context;

public class ZCV
{
  /**
   * Runs once, when the class is first initialised, and must succeed before any native method here
   * can be called. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError.
   */
  static
  {
	  System.loadLibrary("zcv");
  }
  
  
  /**
   * This is the only binding that takes an Android platform object.
   */
  public static native void android_application_context_set(Context context);

  // In this function, please pass in your analytics project id
  public static native void analytics_project_id_set(String projectId);

  public static native void initialize();
  
  /**
   * The int argument is a handle returned by pipeline_create.
   */
  public static native float[] pipeline_camera_pose_default(int pipeline);
                              
  public static native float[] pipeline_camera_pose_with_origin(int pipeline, float originCameraRotationMatrixOrNull[]);
                              
  public static native float[] pipeline_camera_pose_with_attitude(int pipeline, boolean mirror);
                              
  public static native float[] pipeline_camera_model(int pipeline);
                              
  public static native void pipeline_process_gl(int pipeline);
                              
  public static native int pipeline_frame_number(int pipeline);
                              
  public static native void pipeline_destroy(int pipeline);
                              
  public static native void pipeline_frame_update(int pipeline);
                              
  public static native void pipeline_motion_accelerometer_submit(int pipeline, double timeSinceCameraStart, float x,
                                              float y, float z);
                              
  /**
   * Attitude takes pitch, yaw, roll in that order, while rotation rate takes yaw, pitch, roll, so
   * callers must match the order of each method.
   */
  public static native void pipeline_motion_attitude_submit(int pipeline, double timeSinceCameraStart, float pitch,
                                         float yaw, float roll);
                              
  public static native void pipeline_motion_rotation_rate_submit(int pipeline, double timeSinceCameraStart, float yaw,
                                                                  float pitch, float roll);
                              
  /**
   * Takes no arguments. Its int result is the pipeline handle passed to the pipeline_* calls and
   * to each tracker or camera source create call.
   */
  public static native int pipeline_create();
  public static native float[] invert(float m[]);
  public static native float[] projection_matrix_from_camera_model(float cameraModel[], int width, int height);
                              
  /**
   * The camera-frame calls take a separate frame handle, not a pipeline handle.
   */
  public static native int pipeline_camera_frame_user_data(int cameraFrameHandle);

  public static native boolean pipeline_camera_frame_user_facing(int cameraFrameHandle);
                              
  public static native void pipeline_camera_frame_upload_gl(int cameraFrameHandle);
                              
  public static native int pipeline_camera_frame_texture_gl(int cameraFrameHandle);
                              
  /**
   * The target size and the adjustForDisplay flag are passed straight through to the native call.
   */
  public static native float[] pipeline_camera_frame_texture_matrix(int cameraFrameHandle, int targetWidth,
                                                                     int targetHeight, boolean adjustForDisplay);
                              
  public static native float[] pipeline_camera_frame_camera_attitude(int cameraFrameHandle);
                              
  /**
   * The frame is submitted as raw bytes with its width, height, an int rotation and a float array
   * camera model.
   */
  public static native void pipeline_camera_frame_submit(int cameraFrameHandle, byte[] imageBytes, int width,
                                                          int height, int rotation, float[] cameraModel);
                              

  /**
   * Each camera source is created for one pipeline, with a String of user data. Start, pause and
   * destroy take the handle returned here.
   */
  public static native int camera_source_create(int pipeline, String cameraFrameUserData);
  public static native void camera_source_start(int cameraSource);
  public static native void camera_source_pause(int cameraSource);
  public static native void camera_source_destroy(int cameraSource);
  public static native String camera_default_device_id(boolean userFacing);
                              
  /**
   * Created for a pipeline. The anchor accessors take an index alongside the tracker handle, and
   * image_tracker_anchor_count gives the number of anchors.
   */
  public static native int image_tracker_create(int pipeline);
                              
  public static native int image_tracker_anchor_count(int imageTracker);
                              
  public static native String image_tracker_anchor_id(int imageTracker, int anchorIndex);
                              
  public static native float[] image_tracker_anchor_pose_raw(int imageTracker, int anchorIndex);
                              
  public static native void image_tracker_destroy(int imageTracker);
  public static native boolean image_tracker_enabled(int imageTracker);
  public static native void image_tracker_enabled_set(int imageTracker, boolean value);
                              
  /**
   * Targets are loaded from an in-memory byte array, and the loaded version is read back as an
   * int.
   */
  public static native void image_tracker_target_load_from_memory(int image_tracker, byte targetBytes[]);
                              
  public static native int image_tracker_target_loaded_version(int image_tracker);


  /**
   * Image anchors have three pose variants: raw, with a custom camera matrix and a user-facing
   * flag, and camera-relative.
   */
  public static native float[] image_tracker_anchor_pose(int imageTracker, int anchorIndex, float customCameraMatrix[], boolean userFacing);
  public static native float[] image_tracker_anchor_pose_camera_relative(int imageTracker, int anchorIndex, boolean userFacing);

  // Barcode tracking API

  public static native int barcode_finder_create(int pipeline);
  public static native void barcode_finder_destroy(int barcode_finder);
  public static native boolean barcode_finder_enabled(int barcode_finder);
  public static native void barcode_finder_enabled_set(int barcode_finder, boolean value);
  public static native int barcode_finder_formats(int barcode_finder);
  /**
   * The barcode formats are read and set as a single int.
   */
  public static native void barcode_finder_formats_set(int barcode_finder, int value);
  /**
   * Found results are read by number, with text and format read separately.
   */
  public static native int barcode_finder_found_number(int barcode_finder);
  public static native String barcode_finder_found_text(int barcode_finder, int number);
  public static native int barcode_finder_found_format(int barcode_finder, int number);

  // Face tracking API

  public static native int face_tracker_create(int pipeline);

  public static native void face_tracker_destroy(int faceTracker);

  /**
   * A face tracker model comes either from the default or from an in-memory byte array.
   */
  public static native void face_tracker_model_load_default(int face_tracker);

  public static native void face_tracker_model_load_from_memory(int faceTracker, byte[] baked_model);

  public static native int face_tracker_model_loaded_version(int face_tracker);

  public static native int face_tracker_anchor_count(int faceTracker);

  public static native String face_tracker_anchor_id(int faceTracker, int index);

  /**
   * The custom camera matrix is passed as a float array, next to an applyProjectionMatrix flag.
   */
  public static native float[] face_tracker_anchor_pose(int faceTracker, int index, float[] customCameraMatrixOrNull, boolean applyProjectionMatrix);

  public static native float[] face_tracker_anchor_pose_raw(int faceTracker, int index);

  public static native float[] face_tracker_anchor_pose_camera_relative(int faceTracker, int index, boolean applyProjectionMatrix);

  public static native float[] face_tracker_anchor_expression_coefficients(int faceTracker, int index);

  public static native float[] face_tracker_anchor_identity_coefficients(int faceTracker, int index);

  public static native boolean face_tracker_enabled(int faceTracker);

  public static native void face_tracker_enabled_set(int faceTracker, boolean value);

  public static native int face_tracker_max_faces(int faceTracker);

  /**
   * The maximum number of faces is an int with a getter and a setter.
   */
  public static native void face_tracker_max_faces_set(int faceTracker, int maxFaces);

  // Instant World tracking API
  public static native int instant_world_tracker_create(int pipeline);

  public static native void instant_world_tracker_destroy(int instantWorldTracker);

  public static native float[] instant_world_tracker_anchor_pose(int instantWorldTracker, float[] customCameraMatrixOrNull, boolean applyProjectionMatrix);

  public static native float[] instant_world_tracker_anchor_pose_raw(int instantWorldTracker);

  public static native float[] instant_world_tracker_anchor_pose_camera_relative(int instantWorldTracker, boolean applyProjectionMatrix);

  /**
   * Sets the anchor from an x, y, z offset plus an int orientation.
   */
  public static native void instant_world_tracker_anchor_pose_set_from_camera_offset(int instantWorldTracker, float x, float y, float z, int orientation);

  public static native boolean instant_world_tracker_enabled(int instantWorldTracker);

  public static native void instant_world_tracker_enabled_set(int instantWorldTracker, boolean value);

  // Face mesh API
  public static native int face_mesh_create();

  /**
   * Unlike the trackers, face_mesh_create takes no pipeline handle.
   */
  public static native void face_mesh_destroy(int faceMesh);

  /**
   * Boolean flags passed with the buffer describe what the mesh data contains.
   */
  public static native void face_mesh_load_from_memory(int face_mesh, byte[] buffer, boolean anchorCornerMug, boolean hasUVs, boolean hasNormals, boolean hasIndices);

  public static native void face_mesh_load_default(int faceMesh);

  public static native void face_mesh_load_default_face(int face_mesh, boolean anchorCornerMug, boolean hasUVs, boolean hasNormals);

  public static native void face_mesh_load_default_full_head_simplified(int face_mesh, boolean anchorCornerMug, boolean hasUVs, boolean hasNormals, boolean hasIndices);

  public static native int face_mesh_loaded_version(int faceMesh);

  /**
   * Each mesh array has a size query next to the call that returns the array itself.
   */
  public static native int face_mesh_vertices_size(int faceMesh);

  public static native float[] face_mesh_vertices(int faceMesh);

  public static native int face_mesh_normals_size(int faceMesh);

  public static native float[] face_mesh_normals(int faceMesh);


  public static native int face_mesh_uvs_size(int faceMesh);


  public static native float[] face_mesh_uvs(int faceMesh);

  public static native int face_mesh_indices_size(int faceMesh);

  /**
   * Indices come back as a short array, unlike the float arrays returned for vertices, normals and
   * UVs.
   */
  public static native short[] face_mesh_indices(int faceMesh);


  /**
   * Takes vertex and normal arrays and a flag for flipping the triangle winding.
   */
  public static native void face_mesh_update(int faceMesh, float[] vertices, float[]normals, boolean flipTriangleWinding);

  // Permissions
  public static native void permission_request_motion();
  /**
   * None of the permission bindings takes a Context.
   */
  public static native void permission_request_camera();
  public static native void permission_request_all();
  public static native void permission_request_ui();

  public static native void permission_denied_ui();

  /**
   * The denied and granted queries each return a boolean, for any permission, motion or camera.
   */
  public static native boolean permission_denied_any();

  public static native boolean permission_denied_motion();

  public static native boolean permission_denied_camera();

  public static native boolean permission_granted_all();

  public static native boolean permission_granted_motion();

  public static native boolean permission_granted_camera();

}
