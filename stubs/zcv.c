/* Stand-in for the native zcv engine (libzcv), which can't be had here. It is no computer-vision
 * engine: it keeps what it is given and answers with it. Handles come from a counter and are freed
 * by destroy; a load raises the loaded version; frame update advances the frame number; a camera
 * frame (its handle is the camera source's) submits its model as the pipeline's camera model. There
 * is no tracking: anchor and found counts are 0 and poses are the identity, but for the instant world
 * tracker's, which is the offset that was set. invert computes the real inverse. GL calls do nothing.
 * The licence check always refuses, through PermissionsActivity.err. For Download it keeps, per
 * record, the bytes, statuses and status code it is sent (pointer 0 ignored); stubs' DownloadRecord
 * creates and reads such records.
 * Natives of one shape share one C function, which reads the leading arguments it needs and ignores
 * the rest (the caller passes and cleans them up). */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX 1024
static struct obj { int parent, enabled, value, version, frame, front, models; jfloat m[16], model[16]; } o[MAX];
static int next = 1;
static jobject ctx;
static const jfloat I4[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

static struct obj *at(jint h) { return &o[(unsigned) h % MAX]; }
static jfloatArray floats(JNIEnv *e, const jfloat *v, int n)
{
  jfloatArray a = (*e)->NewFloatArray(e, n);
  (*e)->SetFloatArrayRegion(e, a, 0, n, v);
  return a;
}

static jint create(JNIEnv *e, jclass c, jint parent)
{
  int h = next++;
  struct obj *p = at(h);
  memset(p, 0, sizeof *p);
  p->enabled = 1;
  p->parent = parent;
  memcpy(p->m, I4, sizeof I4);
  return h;
}
static jint create0(JNIEnv *e, jclass c) { return create(e, c, 0); }
static void destroy(JNIEnv *e, jclass c, jint h) { memset(at(h), 0, sizeof(struct obj)); }
static void nop(JNIEnv *e, jclass c) {}
static jint zero(JNIEnv *e, jclass c) { return 0; }
static jint one(JNIEnv *e, jclass c) { return 1; }
static jstring none(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
static jfloatArray identity(JNIEnv *e, jclass c) { return floats(e, I4, 16); }
static jfloatArray empty(JNIEnv *e, jclass c) { return (*e)->NewFloatArray(e, 0); }
static jshortArray noShorts(JNIEnv *e, jclass c) { return (*e)->NewShortArray(e, 0); }
static jboolean enabled(JNIEnv *e, jclass c, jint h) { return at(h)->enabled; }
static void enabledSet(JNIEnv *e, jclass c, jint h, jboolean v) { at(h)->enabled = v; }
static jint value(JNIEnv *e, jclass c, jint h) { return at(h)->value; }
static void valueSet(JNIEnv *e, jclass c, jint h, jint v) { at(h)->value = v; }
static void load(JNIEnv *e, jclass c, jint h) { at(h)->version++; }
static jint version(JNIEnv *e, jclass c, jint h) { return at(h)->version; }
static void frameUpdate(JNIEnv *e, jclass c, jint h) { at(h)->frame++; }
static jint frameNumber(JNIEnv *e, jclass c, jint h) { return at(h)->frame; }
static jfloatArray pose(JNIEnv *e, jclass c, jint h) { return floats(e, at(h)->m, 16); }
static jfloatArray cameraModel(JNIEnv *e, jclass c, jint h) { return floats(e, at(h)->model, at(h)->models); }

static void offsetSet(JNIEnv *e, jclass c, jint h, jfloat x, jfloat y, jfloat z)
{
  jfloat *m = at(h)->m;
  m[12] = x; m[13] = y; m[14] = z;
}

static jstring deviceId(JNIEnv *e, jclass c, jboolean userFacing)
{
  return (*e)->NewStringUTF(e, userFacing ? "front" : "back");
}

static jint cameraSourceCreate(JNIEnv *e, jclass c, jint pipeline, jstring device)
{
  jint h = create(e, c, pipeline);
  const char *s = device ? (*e)->GetStringUTFChars(e, device, 0) : 0;
  at(h)->front = s && !strcmp(s, "front");
  if (s)
    (*e)->ReleaseStringUTFChars(e, device, s);
  return h;
}
static jboolean userFacing(JNIEnv *e, jclass c, jint frame) { return at(frame)->front; }

static void frameSubmit(JNIEnv *e, jclass c, jint frame, jbyteArray b, jint w, jint h, jint r, jfloatArray model)
{
  struct obj *p = at(at(frame)->parent);
  if (!model)
    return;
  p->models = (*e)->GetArrayLength(e, model);
  if (p->models > 16)
    p->models = 16;
  (*e)->GetFloatArrayRegion(e, model, 0, p->models, p->model);
}

static jfloatArray invert(JNIEnv *e, jclass c, jfloatArray in)
{
  double a[4][8];
  jfloat m[16], r[16];
  (*e)->GetFloatArrayRegion(e, in, 0, 16, m);
  if ((*e)->ExceptionCheck(e))
    return 0;
  for (int i = 0; i < 4; i++)
    for (int j = 0; j < 8; j++)
      a[i][j] = j < 4 ? m[j * 4 + i] : j - 4 == i;
  for (int k = 0; k < 4; k++) {
    int p = k;
    for (int i = k + 1; i < 4; i++)
      if (fabs(a[i][k]) > fabs(a[p][k]))
        p = i;
    for (int j = 0; j < 8; j++) {
      double t = a[k][j]; a[k][j] = a[p][j]; a[p][j] = t;
    }
    double d = a[k][k];
    for (int j = 0; j < 8; j++)
      a[k][j] /= d;
    for (int i = 0; i < 4; i++)
      if (i != k) {
        double f = a[i][k];
        for (int j = 0; j < 8; j++)
          a[i][j] -= f * a[k][j];
      }
  }
  for (int i = 0; i < 4; i++)
    for (int j = 0; j < 4; j++)
      r[j * 4 + i] = (jfloat) a[i][j + 4];
  return floats(e, r, 16);
}

/* Camera model: fx, fy, cx, cy (pixels); an OpenGL projection, near 0.01 and far 100. */
static jfloatArray projection(JNIEnv *e, jclass c, jfloatArray model, jint w, jint h)
{
  jfloat k[4], p[16] = {0};
  const float n = 0.01f, f = 100.0f;
  (*e)->GetFloatArrayRegion(e, model, 0, 4, k);
  if ((*e)->ExceptionCheck(e))
    return 0;
  p[0] = 2 * k[0] / w;
  p[5] = 2 * k[1] / h;
  p[8] = 1 - 2 * k[2] / w;
  p[9] = 2 * k[3] / h - 1;
  p[10] = -(f + n) / (f - n);
  p[11] = -1;
  p[14] = -2 * f * n / (f - n);
  return floats(e, p, 16);
}

/* The engine's side of PermissionsActivity. */
static jclass activity(JNIEnv *e) { return (*e)->FindClass(e, "com/velvaro/zcv/PermissionsActivity"); }
static jboolean ask(JNIEnv *e, const char *name)
{
  if (!ctx)
    return 0;
  jclass k = activity(e);
  return (*e)->CallStaticBooleanMethod(e, k, (*e)->GetStaticMethodID(e, k, name, "(Landroid/content/Context;)Z"), ctx);
}
static void tell(JNIEnv *e, const char *name)
{
  if (!ctx)
    return;
  jclass k = activity(e);
  (*e)->CallStaticVoidMethod(e, k, (*e)->GetStaticMethodID(e, k, name, "(Landroid/content/Context;)V"), ctx);
}
static void contextSet(JNIEnv *e, jclass c, jobject context)
{
  if (ctx)
    (*e)->DeleteGlobalRef(e, ctx);
  ctx = context ? (*e)->NewGlobalRef(e, context) : 0;
}
static jboolean granted(JNIEnv *e, jclass c) { return ask(e, "cameraPermissionGranted"); }
static jboolean denied(JNIEnv *e, jclass c) { return ask(e, "cameraPermissionDenied"); }
static void request(JNIEnv *e, jclass c)
{
  if (ctx && !granted(e, c))
    tell(e, "launch");
}
static void deniedUI(JNIEnv *e, jclass c) { tell(e, "permissionDeniedUI"); }

/* The licence check: this stand-in always refuses, and says so through PermissionsActivity.err. */
static void initialize(JNIEnv *e, jclass c)
{
  if (!ctx)
    return;
  jclass k = activity(e);
  jobject name = (*e)->CallObjectMethod(e, ctx, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ctx), "getPackageName", "()Ljava/lang/String;"));
  (*e)->CallStaticVoidMethod(e, k, (*e)->GetStaticMethodID(e, k, "err", "(Landroid/content/Context;Ljava/lang/String;)V"), ctx, name);
}

/* Download records. */
typedef struct { jbyte *bytes; jlong size, largest; jint statuses[16], count, code; } record;
static record *rec(jlong p) { return (record *) (intptr_t) p; }
static void supplyData(JNIEnv *e, jobject t, jlong p, jbyteArray b, jlong n)
{
  record *r = rec(p);
  if (!r)
    return;
  r->bytes = realloc(r->bytes, r->size + n);
  (*e)->GetByteArrayRegion(e, b, 0, (jsize) n, r->bytes + r->size);
  r->size += n;
  if (n > r->largest)
    r->largest = n;
}
static void setStatus(JNIEnv *e, jobject t, jlong p, jint s)
{
  record *r = rec(p);
  if (r && r->count < 16)
    r->statuses[r->count++] = s;
}
static void setStatusCode(JNIEnv *e, jobject t, jlong p, jint s)
{
  if (p)
    rec(p)->code = s;
}
static jlong recordCreate(JNIEnv *e, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(record)); }
static void recordFree(JNIEnv *e, jclass c, jlong p) { free(rec(p)->bytes); free(rec(p)); }
static jbyteArray recordBytes(JNIEnv *e, jclass c, jlong p)
{
  record *r = rec(p);
  jbyteArray a = (*e)->NewByteArray(e, (jsize) r->size);
  (*e)->SetByteArrayRegion(e, a, 0, (jsize) r->size, r->bytes);
  return a;
}
static jintArray recordStatuses(JNIEnv *e, jclass c, jlong p)
{
  record *r = rec(p);
  jintArray a = (*e)->NewIntArray(e, r->count);
  (*e)->SetIntArrayRegion(e, a, 0, r->count, r->statuses);
  return a;
}
static jint recordCode(JNIEnv *e, jclass c, jlong p) { return rec(p)->code; }
static jlong recordLargest(JNIEnv *e, jclass c, jlong p) { return rec(p)->largest; }

#define N(name, sig, fn) {#name, sig, (void *) fn}
#define S "Ljava/lang/String;"
static JNINativeMethod zcv[] = {
  N(android_application_context_set, "(Landroid/content/Context;)V", contextSet),
  N(analytics_project_id_set, "(" S ")V", nop),
  N(initialize, "()V", initialize),
  N(pipeline_camera_pose_default, "(I)[F", identity),
  N(pipeline_camera_pose_with_origin, "(I[F)[F", identity),
  N(pipeline_camera_pose_with_attitude, "(IZ)[F", identity),
  N(pipeline_camera_model, "(I)[F", cameraModel),
  N(pipeline_process_gl, "(I)V", nop),
  N(pipeline_frame_number, "(I)I", frameNumber),
  N(pipeline_destroy, "(I)V", destroy),
  N(pipeline_frame_update, "(I)V", frameUpdate),
  N(pipeline_motion_accelerometer_submit, "(IDFFF)V", nop),
  N(pipeline_motion_attitude_submit, "(IDFFF)V", nop),
  N(pipeline_motion_rotation_rate_submit, "(IDFFF)V", nop),
  N(pipeline_create, "()I", create0),
  N(invert, "([F)[F", invert),
  N(projection_matrix_from_camera_model, "([FII)[F", projection),
  N(pipeline_camera_frame_user_data, "(I)I", zero),
  N(pipeline_camera_frame_user_facing, "(I)Z", userFacing),
  N(pipeline_camera_frame_upload_gl, "(I)V", nop),
  N(pipeline_camera_frame_texture_gl, "(I)I", zero),
  N(pipeline_camera_frame_texture_matrix, "(IIIZ)[F", identity),
  N(pipeline_camera_frame_camera_attitude, "(I)[F", identity),
  N(pipeline_camera_frame_submit, "(I[BIII[F)V", frameSubmit),
  N(camera_source_create, "(I" S ")I", cameraSourceCreate),
  N(camera_source_start, "(I)V", nop),
  N(camera_source_pause, "(I)V", nop),
  N(camera_source_destroy, "(I)V", destroy),
  N(camera_default_device_id, "(Z)" S, deviceId),
  N(image_tracker_create, "(I)I", create),
  N(image_tracker_anchor_count, "(I)I", zero),
  N(image_tracker_anchor_id, "(II)" S, none),
  N(image_tracker_anchor_pose_raw, "(II)[F", identity),
  N(image_tracker_destroy, "(I)V", destroy),
  N(image_tracker_enabled, "(I)Z", enabled),
  N(image_tracker_enabled_set, "(IZ)V", enabledSet),
  N(image_tracker_target_load_from_memory, "(I[B)V", load),
  N(image_tracker_target_loaded_version, "(I)I", version),
  N(image_tracker_anchor_pose, "(II[FZ)[F", identity),
  N(image_tracker_anchor_pose_camera_relative, "(IIZ)[F", identity),
  N(barcode_finder_create, "(I)I", create),
  N(barcode_finder_destroy, "(I)V", destroy),
  N(barcode_finder_enabled, "(I)Z", enabled),
  N(barcode_finder_enabled_set, "(IZ)V", enabledSet),
  N(barcode_finder_formats, "(I)I", value),
  N(barcode_finder_formats_set, "(II)V", valueSet),
  N(barcode_finder_found_number, "(I)I", zero),
  N(barcode_finder_found_text, "(II)" S, none),
  N(barcode_finder_found_format, "(II)I", zero),
  N(face_tracker_create, "(I)I", create),
  N(face_tracker_destroy, "(I)V", destroy),
  N(face_tracker_model_load_default, "(I)V", load),
  N(face_tracker_model_load_from_memory, "(I[B)V", load),
  N(face_tracker_model_loaded_version, "(I)I", version),
  N(face_tracker_anchor_count, "(I)I", zero),
  N(face_tracker_anchor_id, "(II)" S, none),
  N(face_tracker_anchor_pose, "(II[FZ)[F", identity),
  N(face_tracker_anchor_pose_raw, "(II)[F", identity),
  N(face_tracker_anchor_pose_camera_relative, "(IIZ)[F", identity),
  N(face_tracker_anchor_expression_coefficients, "(II)[F", empty),
  N(face_tracker_anchor_identity_coefficients, "(II)[F", empty),
  N(face_tracker_enabled, "(I)Z", enabled),
  N(face_tracker_enabled_set, "(IZ)V", enabledSet),
  N(face_tracker_max_faces, "(I)I", value),
  N(face_tracker_max_faces_set, "(II)V", valueSet),
  N(instant_world_tracker_create, "(I)I", create),
  N(instant_world_tracker_destroy, "(I)V", destroy),
  N(instant_world_tracker_anchor_pose, "(I[FZ)[F", pose),
  N(instant_world_tracker_anchor_pose_raw, "(I)[F", pose),
  N(instant_world_tracker_anchor_pose_camera_relative, "(IZ)[F", pose),
  N(instant_world_tracker_anchor_pose_set_from_camera_offset, "(IFFFI)V", offsetSet),
  N(instant_world_tracker_enabled, "(I)Z", enabled),
  N(instant_world_tracker_enabled_set, "(IZ)V", enabledSet),
  N(face_mesh_create, "()I", create0),
  N(face_mesh_destroy, "(I)V", destroy),
  N(face_mesh_load_from_memory, "(I[BZZZZ)V", load),
  N(face_mesh_load_default, "(I)V", load),
  N(face_mesh_load_default_face, "(IZZZ)V", load),
  N(face_mesh_load_default_full_head_simplified, "(IZZZZ)V", load),
  N(face_mesh_loaded_version, "(I)I", version),
  N(face_mesh_vertices_size, "(I)I", zero),
  N(face_mesh_vertices, "(I)[F", empty),
  N(face_mesh_normals_size, "(I)I", zero),
  N(face_mesh_normals, "(I)[F", empty),
  N(face_mesh_uvs_size, "(I)I", zero),
  N(face_mesh_uvs, "(I)[F", empty),
  N(face_mesh_indices_size, "(I)I", zero),
  N(face_mesh_indices, "(I)[S", noShorts),
  N(face_mesh_update, "(I[F[FZ)V", nop),
  N(permission_request_motion, "()V", nop),
  N(permission_request_camera, "()V", request),
  N(permission_request_all, "()V", request),
  N(permission_request_ui, "()V", request),
  N(permission_denied_ui, "()V", deniedUI),
  N(permission_denied_any, "()Z", denied),
  N(permission_denied_motion, "()Z", zero),
  N(permission_denied_camera, "()Z", denied),
  N(permission_granted_all, "()Z", granted),
  N(permission_granted_motion, "()Z", one),
  N(permission_granted_camera, "()Z", granted),
};
static JNINativeMethod download[] = {
  N(supplyData, "(J[BJ)V", supplyData),
  N(setStatus, "(JI)V", setStatus),
  N(setStatusCode, "(JI)V", setStatusCode),
};
static JNINativeMethod records[] = {
  N(create, "()J", recordCreate),
  N(free, "(J)V", recordFree),
  N(bytes, "(J)[B", recordBytes),
  N(statuses, "(J)[I", recordStatuses),
  N(statusCode, "(J)I", recordCode),
  N(largestChunk, "(J)J", recordLargest),
};

/* A class that the loading class loader doesn't have is skipped. */
static int reg(JNIEnv *e, const char *name, JNINativeMethod *m, int n)
{
  jclass k = (*e)->FindClass(e, name);
  if (!k) {
    (*e)->ExceptionClear(e);
    return 0;
  }
  return (*e)->RegisterNatives(e, k, m, n);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  JNIEnv *e;
  if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6)
      || reg(e, "com/velvaro/zcv/ZCV", zcv, sizeof zcv / sizeof *zcv)
      || reg(e, "com/velvaro/zcv/Download", download, sizeof download / sizeof *download)
      || reg(e, "com/velvaro/zcv/DownloadRecord", records, sizeof records / sizeof *records))
    return JNI_ERR;
  return JNI_VERSION_1_6;
}
