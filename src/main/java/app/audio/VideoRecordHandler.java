/*
 * Exposes camera recording through channel calls backed by a VideoRecordManager. It covers
 * initialisation, preview control, camera switching, zoom, focus, starting and stopping recording,
 * capability queries and a duration probe for video files. Starting a recording launches
 * VideoRecordGuardService after the manager starts. Stopping stops the service inside the
 * manager's completion callback, just before replying with the file path. Status enums from the
 * manager map either to a success reply or to a distinct error code per case. trimVideoFile reads
 * the duration on a single background thread and posts the reply through the main-looper Handler.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.hes.spatial.av.tool.plugin.VideoRecordGuardService;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.LensSwitchZoomFactorResult;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.SetFocusPointResultType;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoRecordManager;

import app.pitch.SpatialLog;

public class VideoRecordHandler extends BaseHandler {
  // Single daemon thread that reads trimmed video durations off the main thread.
  public static final ExecutorService TRIM_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    // Shared by every instance because it is static. Tasks run one at a time in the order
    // submitted, and the daemon flag keeps this thread from holding the process open.
    var t = new Thread(r, "VideoTrim");
    t.setDaemon(true);
    return t;
  });

  public final Context context;
  public final VideoRecordManager recordManager;
  /**
   * Lets work done on the trim thread hand its reply back to the main thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public VideoRecordHandler(Context context, VideoRecordManager videoRecordManager) {
    supportedMethods = new String[]{
        "initializeVideo", "startVideoRec", "stopVideoRec", "switchCamera",
        "startVideoPreview", "stopVideoPreview", "restartVideoPreview",
        "setFocusPoint", "getCameraZoomRange", "getSwitchZoomFactorsToTeleLenses",
        "setCameraZoom", "getSupportedResolutionsAndFrameRates",
        "trimVideoFile",
        "getFirstVideoFrameTime",
        "preloadVideoRec",
    };
    this.context = context;
    this.recordManager = videoRecordManager;
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    switch (call.method) {
      case "initializeVideo":
        handleInitializeVideo(call, result);
        break;
      case "startVideoRec":
        handleStartVideoRec(call, result);
        break;
      case "stopVideoRec":
        handleStopVideoRec(result);
        break;
      case "switchCamera":
        handleSwitchCamera(result);
        break;
      case "startVideoPreview":
        handleStartVideoPreview(result);
        break;
      case "stopVideoPreview":
        handleStopVideoPreview(result);
        break;
      case "restartVideoPreview":
        handleRestartVideoPreview(result);
        break;
      case "setFocusPoint":
        handleSetFocusPoint(call, result);
        break;
      case "getCameraZoomRange":
        handleGetCameraZoomRange(result);
        break;
      case "getSwitchZoomFactorsToTeleLenses":
        handleGetSwitchZoomFactorsToTeleLenses(result);
        break;
      case "setCameraZoom":
        handleSetCameraZoom(call, result);
        break;
      case "getSupportedResolutionsAndFrameRates":
        handleGetSupportedResolutionsAndFrameRates(result);
        break;
      case "trimVideoFile":
        handleTrimVideoFile(call, result);
        break;
      case "getFirstVideoFrameTime":
        // No manager call is made for this name.
        result.success(null);
        break;
      case "preloadVideoRec":
        handlePreloadVideoRec(call, result);
        break;
      default:
        result.error("METHOD_NOT_IMPLEMENTED", "VideoRecordHandler didn't handle the " + call.method + " method", null);
    }
  }

  public final void handleGetCameraZoomRange(Result result) {
    // Float bounds are widened to double for the reply, so 0.6f arrives as 0.6000000238418579.
    // Map.of throws if either bound is null.
    Range<Float> range = recordManager.getCameraZoomRange();
    result.success(Map.of("minZoom", range.getLower().doubleValue(), "maxZoom", range.getUpper().doubleValue()));
  }

  public final void handleGetSupportedResolutionsAndFrameRates(Result result) {
    // All of the list building happens in ResolutionListBuilder; this only sends its result.
    result.success(ResolutionListBuilder.buildResolutionList(recordManager));
  }

  public final void handleGetSwitchZoomFactorsToTeleLenses(Result result) {
    LensSwitchZoomFactorResult lensSwitchZoomFactorsResult = recordManager.getSwitchZoomFactorsToTeleLenses();
    switch (lensSwitchZoomFactorsResult.getStatus()) {
      case SUCCESS:
        // On success, the manager's zoom factors are sent back as they are.
        result.success(lensSwitchZoomFactorsResult.getZoomFactors());
        break;
      case TELEPHOTO_LENS_UNAVAILABLE:
        result.error("TELE_LENS_UNAVAILABLE", "tele lenses not supported", null);
        break;
      case FAILURE:
        result.error("GET_SWITCH_ZOOM_FACTORS_TO_TELE_LENSES_ERROR", lensSwitchZoomFactorsResult.getErrorMessage(), null);
        break;
    }
  }

  public final void handleInitializeVideo(MethodCall call, Result result) {
    if (!call.hasArgument("cameraIndex")) {
      result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "initializeVideo"), null);
      return;
    }

    // Unboxed as int, so a present but null cameraIndex throws here.
    int cameraIndex = call.argument("cameraIndex");
    recordManager.initializeVideo(cameraIndex);
    result.success(null);
  }

  public final void startGuardService() {
    // Any exception is logged as a warning and swallowed, so the caller still goes on to reply.
    try {
      var intent = new Intent(context, VideoRecordGuardService.class);
      context.startService(intent);
    } catch (Exception e) {
      // startService failure should not prevent recording from continuing
      SpatialLog.warn("VideoRecordHandler", "Failed to start guard service: " + e.getMessage());
    }
  }

  public final void stopGuardService() {
    // A failure is logged and swallowed, so replyWithFilePath still sends the path.
    try {
      var intent = new Intent(context, VideoRecordGuardService.class);
      context.stopService(intent);
    } catch (Exception e) {
      // stopService failure should not prevent the stop-recording result from being returned
      SpatialLog.warn("VideoRecordHandler", "Failed to stop guard service: " + e.getMessage());
    }
  }

  public final void handleStartVideoRec(MethodCall call, Result result) {
    // Only filepath and videoStabilizationEnabled are required; resolution and fps are optional.
    if (!call.hasArgument("filepath") || !call.hasArgument("videoStabilizationEnabled")) {
      result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "startVideoRec"), null);
      return;
    }

    String filepath = call.argument("filepath");
    // An absent resolution or fps becomes 0. A present value must be an Integer, or the cast
    // throws ClassCastException.
    int resolution = call.hasArgument("resolution") ? ((Integer) call.argument("resolution")).intValue() : 0;
    int fps = call.hasArgument("fps") ? ((Integer) call.argument("fps")).intValue() : 0;
    // Unboxed to boolean, so a present but null value throws here.
    boolean videoStabilizationEnabled = call.argument("videoStabilizationEnabled");

    // The manager starts first and the guard service second. The reply goes out straight away,
    // since startVideoRec returns nothing to check.
    recordManager.startVideoRec(filepath, resolution, fps, videoStabilizationEnabled);
    startGuardService();
    result.success(null);
  }

  public final void handlePreloadVideoRec(MethodCall call, Result result) {
    // Optional: when it is absent, no preload happens but the call still succeeds.
    Integer resolution = call.argument("resolution");
    if (resolution != null) {
      recordManager.preloadVideoRec(resolution);
    }
    result.success(null);
  }

  // Reads the video duration in ms via MediaMetadataRetriever; returns 0 if it cannot be read.
  public static long readDurationMs(String path) {
    // Stays 0 when the source cannot be opened, the duration key is missing or the text is not a
    // number. Valid text such as 12345 parses to 12345L.
    long durationMs = 0L;
    // try-with-resources closes the retriever on every path, including when an exception is
    // thrown.
    try (var retriever = new MediaMetadataRetriever()) {
      retriever.setDataSource(path);
      String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (dur != null) durationMs = Long.parseLong(dur);
    } catch (Exception e) {
      SpatialLog.warn("VideoRecordHandler", "trimVideoFile: failed to read duration: " + e.getMessage());
    }
    return durationMs;
  }

  public final void replyWithDuration(String path, Result result) {
    long durationMs = readDurationMs(path);
    // Runs on TRIM_EXECUTOR, so the reply is posted to the main looper. The list holds 0 and the
    // duration, for example [0, 12345].
    mainHandler.post(() -> result.success(Arrays.asList(0, durationMs)));
  }

  // Stops the guard service and replies with the recorded file path.
  public final void replyWithFilePath(Result result, String filePath) {
    // The guard service is stopped before the reply so it does not outlive the recording; a stop
    // failure is swallowed.
    stopGuardService();
    result.success(filePath);
  }

  public final void handleStopVideoRec(Result result) {
    // No reply is sent here; the Result is completed only when the manager calls back with the
    // file path.
    recordManager.stopVideoRec(filePath -> replyWithFilePath(result, filePath));
  }

  public final void handleSwitchCamera(Result result) {
    recordManager.switchCamera();
    result.success(null);
  }

  public final void handleStartVideoPreview(Result result) {
    recordManager.startVideoPreview();
    result.success(null);
  }

  public final void handleStopVideoPreview(Result result) {
    recordManager.stopVideoPreview();
    result.success(null);
  }

  public final void handleRestartVideoPreview(Result result) {
    recordManager.restartVideoPreview();
    result.success(null);
  }

  public final void handleSetCameraZoom(MethodCall call, Result result) {
    if (!call.hasArgument("zoomFactor")) {
      // This is the only handler that builds its message with ErrorMessages and the incoming
      // method name.
      result.error("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument(call.method), null);
      return;
    }

    // Expects a Double; a null value throws on unboxing, and an Integer value throws
    // ClassCastException.
    double zoomLevel = call.argument("zoomFactor");
    recordManager.setCameraZoom(zoomLevel);
    result.success(null);
  }

  public final void handleSetFocusPoint(MethodCall call, Result result) {
    if (!call.hasArgument("x") || !call.hasArgument("y")) {
      result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setFocusPoint"), null);
      return;
    }
    double x = call.argument("x");
    double y = call.argument("y");

    // Bounds are inclusive, so 0.0 and 1.0 pass while 1.01 or -0.1 are rejected before the manager
    // is asked.
    if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0) {
      result.error("INVALID_ARGUMENT", "The x and y values must be between 0.0 and 1.0", null);
      return;
    }

    // Each result type maps to its own reply: success, FOCUS_POINT_NOT_SUPPORTED or
    // SET_FOCUS_POINT_FAILED.
    SetFocusPointResultType resultType = recordManager.trySetFocusPoint(x, y);
    switch (resultType) {
      case SUCCESS:
        result.success(null);
        break;
      case NOT_SUPPORTED:
        result.error("FOCUS_POINT_NOT_SUPPORTED", "Setting focus point not supported", null);
        break;
      case FAILURE:
        result.error("SET_FOCUS_POINT_FAILED", "Failed to set focus point", null);
        break;
    }
  }

  public final void handleTrimVideoFile(MethodCall call, Result result) {
    String path = call.argument("path");
    // A missing, null or empty path is rejected before any work is queued.
    if (path == null || path.isEmpty()) {
      result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "trimVideoFile"), null);
      return;
    }
    // The duration is read on the trim thread; the reply is posted back to the main thread.
    TRIM_EXECUTOR.execute(() -> replyWithDuration(path, result));
  }

}
