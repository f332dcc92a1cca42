/*
 * Runs a pipeline with a camera source, an image tracker, a barcode finder, a face tracker, an
 * instant world tracker and a face mesh over one blank frame. It prints what the pipeline and
 * trackers report, then destroys every handle. Finally it downloads the URL in args[0] into a
 * DownloadRecord. Each create call returns an int handle that every later call on that object
 * takes back. The pipeline handle is needed to create the camera and the trackers, so it is made
 * first and destroyed last.
 */
import com.velvaro.zcv.Download;
import com.velvaro.zcv.DownloadRecord;
import com.velvaro.zcv.ZCV;
import java.util.Arrays;

/**
 * The library in short: a pipeline, a camera source, each tracker kind and a face mesh, one camera
 * frame, and a download of the URL given as the first argument. DownloadRecord plays the engine's
 * part in the download.
 */
public class Example
{
  /**
   * args[0] must be present. With no argument the download step throws
   * ArrayIndexOutOfBoundsException, and by then the pipeline part has already run.
   */
  public static void main(String[] args) throws Exception
  {
    int pipeline = ZCV.pipeline_create();
    int camera = ZCV.camera_source_create(pipeline, ZCV.camera_default_device_id(false));
    ZCV.camera_source_start(camera);
    int image = ZCV.image_tracker_create(pipeline);
    int barcode = ZCV.barcode_finder_create(pipeline);
    int face = ZCV.face_tracker_create(pipeline);
    int world = ZCV.instant_world_tracker_create(pipeline);
    int mesh = ZCV.face_mesh_create();
    ZCV.face_tracker_model_load_default(face);
    ZCV.face_mesh_load_default(mesh);
    ZCV.instant_world_tracker_anchor_pose_set_from_camera_offset(world, 0, 0, -5, 0);

    // The buffer holds 640 * 480 = 307200 bytes, which equals the width times the height passed
    // next to it.
    ZCV.pipeline_camera_frame_submit(camera, new byte[640 * 480], 640, 480, 0, new float[] {500, 500, 320, 240, 0, 0});
    // The update comes after the submit, so the frame number, camera model and tracker counts read
    // below belong to that frame.
    ZCV.pipeline_frame_update(pipeline);
    System.out.println("frame " + ZCV.pipeline_frame_number(pipeline) + ", camera model "
        + Arrays.toString(ZCV.pipeline_camera_model(pipeline)));
    System.out.println("image anchors " + ZCV.image_tracker_anchor_count(image) + ", barcodes "
        + ZCV.barcode_finder_found_number(barcode) + ", faces " + ZCV.face_tracker_anchor_count(face)
        + ", face model version " + ZCV.face_tracker_model_loaded_version(face)
        + ", face mesh version " + ZCV.face_mesh_loaded_version(mesh));
    System.out.println("world anchor " + Arrays.toString(ZCV.instant_world_tracker_anchor_pose_raw(world)));

    // Handles go in reverse order of creation, so every tracker and the camera go before the
    // pipeline they were created against.
    ZCV.face_mesh_destroy(mesh);
    ZCV.instant_world_tracker_destroy(world);
    ZCV.face_tracker_destroy(face);
    ZCV.barcode_finder_destroy(barcode);
    ZCV.image_tracker_destroy(image);
    ZCV.camera_source_destroy(camera);
    ZCV.pipeline_destroy(pipeline);

    long record = DownloadRecord.create();
    // The Download gets the record pointer and reports its bytes, statuses and status code to that
    // record.
    Download download = new Download(record);
    download.setURL(args[0]);
    download.start();
    // await polls every 10 ms, at most 1000 times, until the last status is 2 or more. On timeout
    // it returns whatever statuses exist.
    int[] statuses = DownloadRecord.await(record);
    System.out.println("downloaded " + DownloadRecord.bytes(record).length + " bytes, statuses "
        + Arrays.toString(statuses) + ", status code " + DownloadRecord.statusCode(record));
    // The record is freed only after its bytes and status code have been read.
    DownloadRecord.free(record);
  }
}
