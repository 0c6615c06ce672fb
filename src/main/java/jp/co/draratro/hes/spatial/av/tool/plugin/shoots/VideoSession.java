package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import app.pitch.SpatialLog;

/**
 * The camera session behind the video view. It previews the open camera on the view's
 * SurfaceTexture and records through a {@link VideoRecordingPipeline}: the camera draws each frame
 * into the encoder's input surface as well, and every completed capture lets the encoder drain its
 * output into the MP4. Requests come in through {@link #applyRequest}; what happens goes back to
 * the view's handler as messages. Everything but finishing a recording runs on the handler's thread.
 */
public class VideoSession {

    private static final String TAG = "VideoSession";

    /** applyRequest: a camera device was opened (argument: the CameraDevice). */
    public static final int REQUEST_OPEN_DEVICE = 1;
    /** applyRequest: preview on a SurfaceTexture (argument: the SurfaceTexture). */
    public static final int REQUEST_PREVIEW = 2;
    /** applyRequest: start recording (argument: the frame rate; 0 for the default). */
    public static final int REQUEST_RECORD = 9;

    /** To the handler: a preview is running, after each (re)configuration. */
    public static final int MSG_PREVIEW_READY = 2;
    /** To the handler: preview or recording started or stopped. */
    public static final int MSG_STATE_CHANGED = 3;
    /** To the handler: the first preview of a newly opened camera is running. */
    public static final int MSG_PREVIEW_INITIALIZED = 4;
    /** To the handler: the camera session failed and the video should be closed. */
    public static final int MSG_CLOSE = 5;

    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int PREVIEW_MAX_WIDTH = 1920;

    private final Handler handler;
    private final CameraSettings settings;
    private final JobExecutor jobExecutor = new JobExecutor();
    private VideoResolution resolution;

    private CameraDevice device;
    private CameraCharacteristics characteristics;
    private SurfaceTexture previewTexture;
    private Surface previewSurface;
    private CameraCaptureSession captureSession;
    /**
     * Counts session changes (a device change closes the session too), so a configuration that
     * completes after a newer one is dropped.
     */
    private int sessionGeneration;
    private boolean previewRunning;
    private boolean previewInitializedPending;

    private VideoRecordingPipeline pipeline;
    private int pipelineFrameRate;
    private VideoResolution pipelineResolution;
    private boolean recording;
    private String recordPath;
    private int recordRotate;
    private long recordTime;

    public VideoSession(Context context, Handler handler, CameraSettings settings, VideoResolution resolution) {
        this.handler = handler;
        this.settings = settings;
        this.resolution = resolution;
    }

    public void applyRequest(int what, Object argument) {
        switch (what) {
            case REQUEST_OPEN_DEVICE:
                openDevice((CameraDevice) argument);
                break;
            case REQUEST_PREVIEW:
                SurfaceTexture texture = (SurfaceTexture) argument;
                if (texture != previewTexture) {
                    if (previewSurface != null) {
                        previewSurface.release();
                    }
                    previewTexture = texture;
                    previewSurface = new Surface(texture);
                }
                startPreview();
                break;
            case REQUEST_RECORD:
                startRecord((Integer) argument);
                break;
            default:
                SpatialLog.warn(TAG, "unknown request " + what);
        }
    }

    private void openDevice(CameraDevice newDevice) {
        closeCaptureSession();
        device = newDevice;
        characteristics = settings.getCharacteristics(newDevice.getId());
        settings.resetForNewCamera();
        previewInitializedPending = true;
    }

    private void startPreview() {
        if (device == null || previewTexture == null) {
            return;
        }
        Size size = previewSize();
        if (size != null) {
            previewTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        }
        openCaptureSession();
    }

    /**
     * Opens a capture session on the preview surface and, while recording, the encoder's input
     * surface, then repeats the preview or record request on it.
     */
    private void openCaptureSession() {
        closeCaptureSession();
        List<Surface> outputs = targets();
        final int generation = sessionGeneration;
        previewRunning = true;
        try {
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (generation != sessionGeneration) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    if (!repeat()) {
                        return;
                    }
                    if (previewInitializedPending) {
                        previewInitializedPending = false;
                        handler.sendEmptyMessage(MSG_PREVIEW_INITIALIZED);
                    }
                    handler.sendEmptyMessage(MSG_PREVIEW_READY);
                    handler.sendEmptyMessage(MSG_STATE_CHANGED);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    if (generation == sessionGeneration) {
                        fail("capture session configuration failed", null);
                    }
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            fail("createCaptureSession failed", e);
        }
    }

    private void closeCaptureSession() {
        sessionGeneration++;
        previewRunning = false;
        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (IllegalStateException e) {
                SpatialLog.warn(TAG, "capture session already closed");
            }
            captureSession = null;
        }
    }

    private void fail(String message, Exception e) {
        SpatialLog.error(TAG, message + (e == null ? "" : ": " + e.getMessage()));
        previewRunning = false;
        handler.sendEmptyMessage(MSG_CLOSE);
    }

    /**
     * The surfaces of the session and of each request: the preview surface, and the encoder's
     * surface while recording.
     */
    private List<Surface> targets() {
        List<Surface> targets = new ArrayList<>();
        if (previewSurface != null) {
            targets.add(previewSurface);
        }
        if (recording) {
            targets.add(pipeline.getInputSurface());
        }
        return targets;
    }

    /**
     * A request for the current session: its {@link #targets()} and the settings.
     */
    private CaptureRequest.Builder newRequest() throws CameraAccessException {
        CaptureRequest.Builder builder = device.createCaptureRequest(
                recording ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
        for (Surface target : targets()) {
            builder.addTarget(target);
        }
        settings.applyTo(builder, characteristics);
        return builder;
    }

    private boolean repeat() {
        if (captureSession == null || characteristics == null) {
            return false;
        }
        try {
            CameraCaptureSession.CaptureCallback callback = recording ? frameCallback(pipeline) : null;
            captureSession.setRepeatingRequest(newRequest().build(), callback, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            fail("setRepeatingRequest failed", e);
            return false;
        }
    }

    private CameraCaptureSession.CaptureCallback frameCallback(final VideoRecordingPipeline target) {
        return new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // The frame is in the encoder's input surface: the encoder drains what it has made.
                if (recording && pipeline == target) {
                    target.frameAvailable();
                }
            }
        };
    }

    private void startRecord(int fps) {
        if (recording) {
            SpatialLog.warn(TAG, "already recording");
            return;
        }
        if (device == null || characteristics == null) {
            SpatialLog.error(TAG, "no camera is open to record from");
            return;
        }
        int frameRate = fps > 0 ? fps : DEFAULT_FRAME_RATE;
        try {
            preparePipeline(frameRate, resolution);
            pipeline.setRecordPath(recordPath);
            pipeline.setRecordRotate(recordRotate);
            pipeline.setSaveCallback(success -> SpatialLog.debug(TAG, "recording saved: " + success));
            pipeline.start();
        } catch (RuntimeException e) {
            SpatialLog.error(TAG, "recording could not start: " + e.getMessage());
            if (pipeline != null) {
                pipeline.release();
                pipeline = null;
            }
            return;
        }
        settings.setFpsRange(fpsRange(frameRate));
        recording = true;
        openCaptureSession();
    }

    /**
     * Builds the encoder for the next recording, unless the one built already has these settings.
     */
    private void preparePipeline(int frameRate, VideoResolution videoResolution) {
        if (recording || (pipeline != null && pipelineFrameRate == frameRate && pipelineResolution == videoResolution)) {
            return;
        }
        if (pipeline != null) {
            pipeline.release();
            pipeline = null;
        }
        pipeline = VideoRecordingPipelineFactory.create(videoResolution,
                VideoBitrate.getRecommendedBitrate(videoResolution, frameRate), frameRate);
        pipelineFrameRate = frameRate;
        pipelineResolution = videoResolution;
    }

    /**
     * The camera's fixed range at this rate, else one that ends at it; null leaves the camera's own.
     */
    private Range<Integer> fpsRange(int frameRate) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> found = null;
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                if (range.getUpper() == frameRate && (found == null || range.getLower() == frameRate)) {
                    found = range;
                }
            }
        }
        return found;
    }

    public void prepareRecordResolution(int frameRate, VideoResolution videoResolution) {
        resolution = videoResolution;
        preparePipeline(frameRate, videoResolution);
    }

    public void resetVideoEncoderSetting(int frameRate, VideoResolution videoResolution) {
        prepareRecordResolution(frameRate, videoResolution);
    }

    /**
     * Stops the camera feeding the encoder, then on the job thread lets the encoder write the rest
     * and close the MP4. Back on the handler's thread the preview restarts and done runs, with
     * {@link #getRecordTime()} giving the recording's start time.
     */
    public void stopRecordAsync(Runnable done) {
        if (!recording) {
            handler.post(done);
            return;
        }
        recording = false;
        final VideoRecordingPipeline stopped = pipeline;
        pipeline = null;
        closeCaptureSession();
        jobExecutor.execute(() -> {
            stopped.shutdown();
            final long startTime = stopped.getRecordTime();
            handler.post(() -> {
                recordTime = startTime;
                startPreview();
                handler.sendEmptyMessage(MSG_STATE_CHANGED);
                done.run();
            });
        });
    }

    public long getRecordTime() {
        return recording ? pipeline.getRecordTime() : recordTime;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    public void setVideoStabilizationEnabled(boolean enabled) {
        settings.setVideoStabilization(enabled);
        repeat();
    }

    /**
     * @param zoomRatio the open camera's own zoom ratio; the camera's range bounds it
     */
    public void setCameraZoom(float zoomRatio) {
        settings.setZoomRatio(zoomRatio);
        repeat();
    }

    /**
     * @param rotate degrees the recording is turned by when played (0, 90, 180, 270)
     */
    public void setRecordRotate(int rotate) {
        recordRotate = rotate;
    }

    public void setRecordPath(String path) {
        recordPath = path;
    }

    public List<Size> getSupportedResolutions() {
        List<Size> sizes = new ArrayList<>();
        StreamConfigurationMap map = streamMap();
        Size[] outputs = map == null ? null : map.getOutputSizes(MediaCodec.class);
        if (outputs == null) {
            return sizes;
        }
        for (VideoResolution videoResolution : VideoResolution.values()) {
            for (Size size : outputs) {
                if (size.getWidth() == videoResolution.getWidth() && size.getHeight() == videoResolution.getHeight()) {
                    sizes.add(size);
                }
            }
        }
        return sizes;
    }

    /**
     * The open camera's frame-rate ranges that it can keep up at this size.
     */
    public List<Range<Integer>> getSupportedFrameRates(Size size) {
        List<Range<Integer>> rates = new ArrayList<>();
        StreamConfigurationMap map = streamMap();
        if (map == null) {
            return rates;
        }
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null) {
            return rates;
        }
        double maxRate;
        try {
            long minFrameDurationNs = map.getOutputMinFrameDuration(MediaCodec.class, size);
            maxRate = minFrameDurationNs > 0 ? 1e9 / minFrameDurationNs : Double.MAX_VALUE;
        } catch (IllegalArgumentException e) {
            return rates;
        }
        for (Range<Integer> range : ranges) {
            if (range.getUpper() <= maxRate) {
                rates.add(range);
            }
        }
        return rates;
    }

    private StreamConfigurationMap streamMap() {
        return characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * The widest 16:9 preview size up to 1920 pixels wide.
     */
    private Size previewSize() {
        StreamConfigurationMap map = streamMap();
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        Size best = null;
        if (sizes != null) {
            for (Size size : sizes) {
                if (size.getWidth() * 9 == size.getHeight() * 16 && size.getWidth() <= PREVIEW_MAX_WIDTH
                        && (best == null || size.getWidth() > best.getWidth())) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * Focuses on a point of the preview.
     *
     * @param x from 0 (left) to 1 (right) of the preview as shown upright
     * @param y from 0 (top) to 1 (bottom)
     */
    public SetFocusPointResultType trySetFocusPoint(double x, double y) {
        if (captureSession == null || characteristics == null) {
            return SetFocusPointResultType.FAILURE;
        }
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        Rect array = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // No focus regions, or a fixed-focus lens (minimum focus distance 0).
        if (maxRegions == null || maxRegions < 1 || minimumFocusDistance == null || minimumFocusDistance <= 0f || array == null) {
            return SetFocusPointResultType.NOT_SUPPORTED;
        }
        settings.setFocusRegions(new MeteringRectangle[]{focusRegion(x, y, array)});
        try {
            CaptureRequest.Builder trigger = newRequest();
            trigger.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(trigger.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SpatialLog.error(TAG, "focus trigger failed: " + e.getMessage());
            return SetFocusPointResultType.FAILURE;
        }
        return repeat() ? SetFocusPointResultType.SUCCESS : SetFocusPointResultType.FAILURE;
    }

    /**
     * The preview shows the sensor turned by its orientation, and mirrored for a front camera: the
     * point is turned back onto the sensor, and a square a tenth of the sensor's height is put
     * around it, inside the active array.
     */
    private MeteringRectangle focusRegion(double x, double y, Rect array) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
            x = 1.0 - x;
        }
        double sensorX;
        double sensorY;
        switch (orientation == null ? 0 : orientation) {
            case 90:
                sensorX = y;
                sensorY = 1.0 - x;
                break;
            case 180:
                sensorX = 1.0 - x;
                sensorY = 1.0 - y;
                break;
            case 270:
                sensorX = 1.0 - y;
                sensorY = x;
                break;
            default:
                sensorX = x;
                sensorY = y;
        }
        int side = Math.max(1, Math.min(array.width(), array.height()) / 10);
        int left = (int) Math.round(sensorX * array.width()) - side / 2;
        int top = (int) Math.round(sensorY * array.height()) - side / 2;
        left = Math.max(0, Math.min(left, array.width() - side));
        top = Math.max(0, Math.min(top, array.height() - side));
        return new MeteringRectangle(array.left + left, array.top + top, side, side, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Lets the device go: a recording under way is finished, and the session ends. The prepared
     * encoder and the preview surface stay for the next device.
     */
    public void release() {
        if (recording) {
            stopRecordAsync(() -> SpatialLog.warn(TAG, "recording finished because the camera was released"));
        }
        closeCaptureSession();
        device = null;
        characteristics = null;
        handler.sendEmptyMessage(MSG_STATE_CHANGED);
    }
}
