package app.audio;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.pitch.SpatialLog;
import io.flutter.plugin.platform.PlatformView;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.CameraSettings;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.CameraUtil;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.DeviceManager;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.JobExecutor;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.LensSwitchZoomFactorResult;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.SetFocusPointResultType;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.SingleDeviceManager;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoResolution;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoSession;

/**
 * Camera2 video preview and recording backing a Flutter platform view.
 */
public class VideoPlatformView implements PlatformView {
    /**
     * Screen container
     */
    private FrameLayout container;
    /**
     * TextureView
     */
    public TextureView textureView;

    /**
     * SurfaceTextureListener
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    /**
     * Application context
     */
    private Context context;

    /**
     * Main handler
     */
    private Handler mainHandler;

    /**
     * Single Device Manager
     */
    private SingleDeviceManager cameraManager;
    private static final String TAG = "j";

    private StateCallback stateCallback;
    private PreviewReadyCallback previewReadyCallback;
    private SwitchCallback switchCallback;
    private CloseCallback closeCallback;
    private CameraSettings cameraSettings;
    private VideoSession session;
    private SurfaceTexture surfaceTexture;
    private boolean deviceOpened = false;
    private final DeviceManager.CameraEvent cameraEventListener = new DeviceManager.CameraEvent() {

        @Override
        public void onDeviceClosed() {
            SpatialLog.debug(TAG, "onDeviceClosed");
            deviceOpened = false;
            super.onDeviceClosed();
        }

        @Override
        public void onDeviceOpened(CameraDevice device) {
            super.onDeviceOpened(device);
            deviceOpened = true;
            // Updated before the rotation is applied, because the portrait record rotation differs
            // between back and front cameras.
            isBackCamera = isBackFacing(device);
            SpatialLog.debug(TAG, "onDeviceOpened");
            // Without a preview surface or context only the device request is sent. Rotation and
            // the stabilized preview are skipped.
            if (surfaceTexture == null || context == null) {
                session.applyRequest(1, device);
                return;
            }
            // Forced because the orientation is usually unchanged across a reopen, while the
            // facing, and with it the portrait rotation, may have changed.
            applyRotationIfChanged(currentRotation, true);
            session.applyRequest(1, device);
            applyStabilizedPreview();
        }
    };
    /**
     * Orientation listener
     */
    private OrientationEventListener orientationListener;
    /**
     * Initialized callback for video preview
     */
    private InitializedCallback initializedCallback;

    /**
     * Current screen orientation
     */
    private int currentRotation = -1;
    /**
     * Is switching camera flag
     */
    private boolean switching = false;
    /**
     * Is back camera flag
     */
    private boolean isBackCamera = true;
    /**
     * Set while a camera switch is pending
     */
    private boolean cameraSwitchPending = false;
    /**
     * Skip next preview callback after stopVideoRec if needed.
     */
    private boolean skipNextPreviewCallback = false;
    /**
     * True after stopRecording until the preview is restarted or stopped.
     */
    private boolean recordStopping = false;
    /**
     * Selected lens facing.
     */
    private int lensFacing;
    /**
     * Diagonal of the 35mm reference frame (35 x 24) in millimeters.
     */
    private static final float SENSOR_DIAGONAL_35MM = (float) Math.hypot(35.0, 24.0);
    /**
     * Cameras of the selected lens facing combined into one zoomable device.
     */
    private CompositeCamera compositeCamera;
    /**
     * Requested record resolution; null if not set.
     */
    private VideoResolution resolution = null;
    /**
     * Pending zoom factor to apply after camera switch.
     */
    private Double pendingZoomFactor = null;

    /**
     * Platform view
     * create the screen FrameLayout for TextureView to display camera preview
     */
    public VideoPlatformView(Context context) {
        SpatialLog.debug(TAG, "LayoutPlatform");
        this.context = context;
    }

    /**
     * Preview ready callback interface
     */
    public interface PreviewReadyCallback {
        /**
         * Called when preview is ready after a camera switch
         */
        void onPreviewReady();
    }

    /**
     * Switch callback interface
     */
    public interface SwitchCallback {
        /**
         * Called when camera switched
         */
        void onSwitched();
    }

    /**
     * Initialized callback interface
     */
    public interface InitializedCallback {
        /**
         * Called when the preview is initialized
         */
        void onInitialized();
    }

    /**
     * Record stop callback interface
     */
    public interface RecordStopCallback {
        /**
         * Called when record stopped
         *
         * @param videoDuration The video duration
         */
        void onRecordStopped(long videoDuration);
    }

    /**
     * State callback interface
     */
    public interface StateCallback {
        /**
         * Called when the video state may have changed.
         */
        void onStateChanged();
    }

    /**
     * Close callback interface
     */
    public interface CloseCallback {
        /**
         * Called when the video should be closed.
         */
        void onClosed();
    }

    /**
     * Cameras of one facing, sorted by ascending equivalent focal length. switchZoomThresholds has
     * one entry fewer than cameras, or none for a single camera. Both lists are copied on
     * construction.
     */
    public static class CompositeCamera {
        private final String primaryCameraId;
        private final List<CameraInfo> cameras;
        private final Range<Float> zoomRange;
        private final List<Float> switchZoomThresholds;

        public CompositeCamera(String primaryCameraId,
                               List<CameraInfo> cameras,
                               Range<Float> zoomRange,
                               List<Float> switchZoomThresholds) {
            this.primaryCameraId = primaryCameraId;
            this.cameras = new ArrayList<>(cameras);
            this.zoomRange = zoomRange;
            this.switchZoomThresholds = new ArrayList<>(switchZoomThresholds);
        }

        /**
         * Linear search; returns null when the id is not a member.
         */
        public Integer findCameraIndex(String cameraId) {
            for (int i = 0; i < cameras.size(); ++i) {
                if (cameras.get(i).cameraId.equals(cameraId)) {
                    return i;
                }
            }
            return null;
        }
    }

    /**
     * Per-camera data for lens switching. Zoom bounds are native ratios, and
     * equivalent35mmFocalLength is in millimeters.
     */
    public static final class CameraInfo {
        public final String cameraId;
        public final boolean isLogical;
        public final float minZoom;
        public final float maxZoom;
        public final float equivalent35mmFocalLength;
        public final Set<String> physicalIds;

        CameraInfo(String cameraId,
                   boolean isLogical,
                   float minZoom,
                   float maxZoom,
                   float equivalent35mmFocalLength,
                   Set<String> coveredPhysicalIds) {
            this.cameraId = cameraId;
            this.isLogical = isLogical;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.equivalent35mmFocalLength = equivalent35mmFocalLength;
            this.physicalIds = new HashSet<>(coveredPhysicalIds);
        }
    }

    @Override
    public View getView() {
        SpatialLog.debug(TAG, "LayoutPlatform getView");
        return container;
    }

    /**
     * Set up the camera with the preview
     */
    public void setUp() {
        // Order matters. The TextureView must exist before its listener is set, and initCamera
        // creates the manager and session that openDefaultCamera and applyRotation use. getView
        // returns null until this runs.
        this.createPreviewView();

        this.registerSurfaceListener();

        this.initCamera();

        this.openDefaultCamera(lensFacing);

        this.startOrientationListener();
    }

    /**
     * Start and listening the device orientation
     */
    private void startOrientationListener() {
        // Seeds the rotation from the configuration before any sensor event arrives.
        // currentRotation starts at -1, so this first value is always applied.
        int configOrientation = context.getResources().getConfiguration().orientation;
        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The display rotation tells which landscape: turned clockwise (ROTATION_270) is 0, the other 8.
            int displayRotation = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRotation();
            configOrientation = displayRotation == Surface.ROTATION_270 ? 0 : 8;
        }
        applyRotation(configOrientation);

        // Reused across setUp calls. dispose() clears it, so the next setUp creates a new one.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Sensor events are ignored during a camera switch and while the orientation
                    // is unknown, such as when the device lies flat.
                    if (switching || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // screen orientations: 1 portrait, 0 landscape, 9 reverse portrait, 8 reverse landscape
                    if ((orientation >= 0 && orientation < 45) || orientation >= 315) {
                        applyRotation(1);
                    } else if ((orientation >= 45 && orientation < 135)) {
                        applyRotation(0);
                    } else if ((orientation >= 135 && orientation < 225)) {
                        applyRotation(9);
                    } else {
                        applyRotation(8);
                    }
                }
            };
        }

        orientationListener.enable();
    }

    /**
     * Register for texture view surface changed for camera preview design.
     */
    private void registerSurfaceListener() {
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                SpatialLog.debug(TAG, "onSurfaceTextureAvailable");
                // Stored for the next device open, and applied at once through
                // applyStabilizedPreview when a device is already open.
                VideoPlatformView.this.surfaceTexture = surfaceTexture;
                if (deviceOpened) {
                    applyStabilizedPreview();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true leaves releasing the SurfaceTexture to TextureView.
                VideoPlatformView.this.surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        };
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Create the preview screen
     */
    private void createPreviewView() {
        container = new FrameLayout(context);

        textureView = new TextureView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(textureView, params);
    }

    /**
     * Dispose the view
     */
    @Override
    public void dispose() {
        if (orientationListener != null) {
            // Only orientation updates stop here; the camera is released through stopPreview.
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Initialize the camera before open it
     */
    private void initCamera() {
        SpatialLog.debug(TAG, "initCamera");
        // Created before the manager so device and session messages are delivered on the main
        // looper.
        mainHandler = new MainHandler(this);

        cameraManager = new SingleDeviceManager(context, new JobExecutor(), cameraEventListener);
        // select the default resolution
        VideoResolution resolution;
        // Defaults to 1080p when the manager's camera supports it, otherwise 720p. A resolution
        // set earlier through setVideoResolution overrides it.
        if (CameraUtil.ifSupportPreviewSize1080(context, cameraManager.getCameraId())) {
            resolution = VideoResolution.RES_1080P;
        } else {
            resolution = VideoResolution.RES_720P;
        }
        if (this.resolution != null) {
            resolution = this.resolution;
        }

        cameraSettings = new CameraSettings(context);
        session = new VideoSession(context, mainHandler, cameraSettings, resolution);
    }

    /**
     * Apply the preview surface
     */
    private void applyStabilizedPreview() {
        // Both a session and a surface are required; otherwise nothing is sent.
        if (session == null || surfaceTexture == null) {
            return;
        }
        session.setVideoStabilizationEnabled(true);
        session.applyRequest(2, surfaceTexture);
    }

    /**
     * Process the message with the handler
     */
    private static class MainHandler extends Handler {
        /**
         * Held weakly so queued main-looper messages do not keep the view alive; every case checks
         * for null.
         */
        private WeakReference<VideoPlatformView> viewRef;

        MainHandler(VideoPlatformView videoPlatformView) {
            // Bound to the main looper, so all callbacks run on the main thread whichever thread
            // posts the message.
            super(Looper.getMainLooper());
            this.viewRef = new WeakReference<>(videoPlatformView);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    break;
                case 4:
                    // preview initialized
                    VideoPlatformView view = this.viewRef.get();
                    // A pending zoom means this initialization follows a zoom-driven lens switch.
                    // The zoom is reapplied, switchCallback fires, and initializedCallback is
                    // withheld for this one message. skipNextPreviewCallback is left untouched in
                    // this branch.
                    if (view != null && view.pendingZoomFactor != null) {
                        double zoomValue = view.pendingZoomFactor;
                        view.pendingZoomFactor = null;
                        SpatialLog.debug(TAG, "apply pending zoom factor after camera switch: " + zoomValue);
                        view.setCameraZoom(zoomValue);

                        if (view.switchCallback != null) {
                            view.switchCallback.onSwitched();
                        }
                        SpatialLog.debug(TAG, "skip onVideoPreviewInitialized callback once after camera switch");
                        return;
                    }

                    if (view != null) {
                        // One-shot flag set by restartPreview after a stop, so the reopened
                        // preview is not reported as a new initialization.
                        if (view.skipNextPreviewCallback) {
                            view.skipNextPreviewCallback = false;
                            SpatialLog.debug(TAG, "skip onVideoPreviewInitialized callback once after stopVideoRec");
                            return;
                        }
                        InitializedCallback initializedCallback = view.initializedCallback;
                        if (initializedCallback != null) {
                            initializedCallback.onInitialized();
                        }
                    }
                    break;
                case 3:
                    view = this.viewRef.get();
                    if (view != null && view.stateCallback != null) {
                        view.stateCallback.onStateChanged();
                    }
                    break;
                case 5:
                    view = this.viewRef.get();
                    if (view != null && view.closeCallback != null) {
                        view.closeCallback.onClosed();
                    }
                    break;
                case 2:
                    view = this.viewRef.get();
                    // Reports only while a switchCamera call is outstanding. Clearing the flag
                    // makes the callback fire once per switch.
                    if (view != null && view.cameraSwitchPending && view.previewReadyCallback != null) {
                        view.cameraSwitchPending = false;
                        view.previewReadyCallback.onPreviewReady();
                    }
                    break;
                default:
                    SpatialLog.debug(TAG, "VideoMainHandler default message " + message.what);
                    break;
            }
        }
    }

    /**
     * Opening the camera on the openDefaultCamera
     * @param cameraId The opening camera id
     */
    private void openCamera(String cameraId) {
        cameraManager.setCameraId(cameraId);
        cameraManager.openCamera(mainHandler);
    }

    /**
     * Opening the default camera
     * select the camera id based on the lens facing
     * then open the camera
     * @param lensFacing 0 for the front camera, otherwise the back camera
     */
    private void openDefaultCamera(int lensFacing) {
        // 0 selects the front camera; any other value selects the back camera.
        int targetLensFacing = lensFacing == 0 ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
        String[] cameraIdList = cameraManager.getCameraIdList();
        if (null == cameraIdList || cameraIdList.length == 0) {
            SpatialLog.error("The device not available camera!");
            return;
        }

        String targetCameraId = selectCameraId(targetLensFacing, cameraIdList);
        // If no camera of that facing is usable, compositeCamera stays null and the first id is
        // opened. Zoom calls are then ignored until a composite camera is built.
        if (targetCameraId.isEmpty()) {
            // just set default lens
            targetCameraId = cameraIdList[0];
        }
        SpatialLog.debug(TAG, "openDefaultCamera targetCameraId " + targetCameraId);
        this.openCamera(targetCameraId);
    }

    /**
     * Set the resolution
     * @param height 1080 | 2160
     */
    public void setVideoResolution(int height) {
        // Only 1080 and 2160 are accepted; other heights leave the setting unchanged. The value is
        // kept so initCamera uses it when set before setUp.
        VideoResolution resolution = toVideoResolution(height);
        if (resolution == null) {
            return;
        }

        this.resolution = resolution;
        if (session != null) {
            // Frame rate 30 is passed here regardless of the rate later given to startRecording.
            session.prepareRecordResolution(30, resolution);
        }
    }

    /**
     * Restart video preview
     */
    public void restartPreview() {
        boolean wasRecordStopping = recordStopping;
        recordStopping = false;

        // After a stop that kept the preview running there is nothing to reopen. The flag is
        // consumed either way.
        if (wasRecordStopping && session != null && session.isPreviewRunning()) {
            SpatialLog.debug(TAG, "restartVideoPreview: preview kept running after stop, skip reopen");
            return;
        }

        // Otherwise the reopen after a stop reports initialization, and this flag makes
        // MainHandler swallow that one message.
        if (wasRecordStopping) {
            skipNextPreviewCallback = true;
            SpatialLog.debug(TAG, "set skip flag for next video preview initialized callback");
        }
        if (cameraManager == null || session == null) {
            return;
        }

        if (!TextUtils.isEmpty(cameraManager.getCameraId())) {
            cameraManager.openCamera(mainHandler);
        } else {
            // With no camera id yet the front camera (0) is opened, not the facing from
            // setLensFacing.
            openDefaultCamera(0);
        }
    }

    /**
     * Select the camera id by the lensFacing
     * @param targetLensFacing The target lens facing
     * @param cameraIdList The available camera id list
     * @return Selected camera id
     */
    private String selectCameraId(int targetLensFacing, String[] cameraIdList) {
        // Cleared first, so a failed lookup for a new facing leaves no composite camera from the
        // previous facing.
        compositeCamera = null;
        CompositeCamera newCompositeCamera = this.buildCompositeCamera(cameraIdList, targetLensFacing);
        if (newCompositeCamera == null) {
            return "";
        }
        compositeCamera = newCompositeCamera;
        return newCompositeCamera.primaryCameraId;
    }

    /**
     * Select the cameras covering all physical cameras of a lens facing (back / front).
     *
     * @param cameraIdList available camera IDs
     * @param targetLensFacing lens facing to select (back / front)
     * @return null if there is no available camera
     * @see CameraMetadata#LENS_FACING_BACK
     * @see CameraMetadata#LENS_FACING_FRONT
     */
    private CompositeCamera buildCompositeCamera(String[] cameraIdList, int targetLensFacing) {
        List<CameraInfo> cameraInfos = collectCameraInfos(cameraIdList, targetLensFacing);
        if (cameraInfos.isEmpty()) {
            return null;
        }

        // Every CameraInfo covers at least its own id, so this set is never empty here and at
        // least one camera is selected. Example: logical camera A covers {2, 3}, camera 2 covers
        // {2} and camera 4 covers {4}. A is picked first with 2 new ids, then camera 4; camera 2
        // is left out because all it covers is already covered.
        Set<String> remainingPhysicalIds = new HashSet<>();
        for (CameraInfo cameraInfo : cameraInfos) {
            remainingPhysicalIds.addAll(cameraInfo.physicalIds);
        }

        List<CameraInfo> selectedCameras = new ArrayList<>();
        List<CameraInfo> remainingCandidates = new ArrayList<>(cameraInfos.size());
        remainingCandidates.addAll(cameraInfos);

        // Greedily pick the camera covering the most remaining physical ids, preferring fewer redundant ones
        while (!remainingPhysicalIds.isEmpty() && !remainingCandidates.isEmpty()) {
            CameraInfo best = null;
            int bestCoveredCount = Integer.MIN_VALUE;
            int bestRedundantCount = Integer.MAX_VALUE;
            for (CameraInfo candidate : remainingCandidates) {
                int coveredCount = countCoveredIds(candidate, remainingPhysicalIds);
                int redundantCount = countUncoveredIds(candidate, remainingPhysicalIds);
                // Ties on new coverage go to the candidate with fewer already-covered ids. A full
                // tie keeps the earlier candidate in cameraIdList order, because the comparisons
                // are strict.
                if (coveredCount > bestCoveredCount
                        || (coveredCount == bestCoveredCount && redundantCount < bestRedundantCount)) {
                    best = candidate;
                    bestCoveredCount = coveredCount;
                    bestRedundantCount = redundantCount;
                }
            }

            if (best == null) {
                break;
            }
            selectedCameras.add(best);
            remainingPhysicalIds.removeAll(best.physicalIds);
            remainingCandidates.remove(best);
        }

        // This sort fixes the index order that switchZoomThresholds, setCameraZoom and
        // getZoomRange rely on: index 0 is the shortest focal length.
        selectedCameras.sort(Comparator.comparingDouble(camera -> camera.equivalent35mmFocalLength));
        CameraInfo primaryCamera = findPrimaryCamera(selectedCameras);
        String primaryCameraId = primaryCamera.cameraId;
        SpatialLog.debug(TAG, "CompositeCameraDevice primaryCameraId=" + primaryCameraId);
        for (CameraInfo cameraInfo : selectedCameras) {
            SpatialLog.debug(TAG, "CompositeCameraDevice cameraInfos id=" + cameraInfo.cameraId
                    + " logical=" + cameraInfo.isLogical
                    + " minZoom=" + cameraInfo.minZoom
                    + " maxZoom=" + cameraInfo.maxZoom
                    + " coveredPhysicalIds=" + cameraInfo.physicalIds
                    + " equivalent35mmFocalLength=" + cameraInfo.equivalent35mmFocalLength);
        }

        Range<Float> zoomRange = computeZoomRange(selectedCameras);
        SpatialLog.debug(TAG, "CompositeCameraDevice zoomRange=" + zoomRange);
        List<Float> cameraSwitchZoomThresholds = computeSwitchZoomThresholds(selectedCameras);
        SpatialLog.debug(TAG, "CompositeCameraDevice cameraSwitchZoomThresholds=" + cameraSwitchZoomThresholds);
        return new CompositeCamera(primaryCameraId, selectedCameras, zoomRange, cameraSwitchZoomThresholds);
    }

    /**
     * Compute the logical zoom values at which the camera switches.
     *
     * @param cameras sorted by equivalent 35mm focal length in ascending order
     * @return thresholds for switch from cameras[index] to [index + 1]
     */
    private static List<Float> computeSwitchZoomThresholds(List<CameraInfo> cameras) {
        // A single camera never switches, so it has no thresholds.
        if (cameras.size() < 2) {
            return Collections.emptyList();
        }

        CameraInfo primaryCamera = findPrimaryCamera(cameras);
        List<Float> switchZoomThresholds = new ArrayList<>(cameras.size() - 1);
        // The loop starts at 1, so thresholds.get(i) holds the ratio for cameras[i + 1]. With
        // 13mm, 24mm and 72mm cameras and a 24mm primary, the thresholds are [0.54, 3.0].
        for (int i = 1; i < cameras.size(); ++i) {
            CameraInfo current = cameras.get(i);
            // ratio of this camera's equivalent focal length to the primary's
            switchZoomThresholds.add(current.equivalent35mmFocalLength / primaryCamera.equivalent35mmFocalLength);
        }
        return switchZoomThresholds;
    }

    private static int countCoveredIds(CameraInfo cameraInfo, Set<String> remainingIds) {
        int count = 0;
        for (String id : cameraInfo.physicalIds) {
            if (remainingIds.contains(id)) {
                count++;
            }
        }
        return count;
    }

    private static int countUncoveredIds(CameraInfo cameraInfo, Set<String> remainingIds) {
        int count = 0;
        for (String id : cameraInfo.physicalIds) {
            if (!remainingIds.contains(id)) {
                count++;
            }
        }
        return count;
    }

    private boolean isBackFacing(CameraDevice camera) {
        String cameraId = camera.getId();
        CameraCharacteristics characteristics = cameraManager.getCharacteristics(cameraId);
        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return CameraMetadata.LENS_FACING_BACK == lensFacing;
    }

    /**
     * Build a CameraInfo list for the requested lens facing.
     * Supports both logical multi-camera and non-logical (single) camera configurations.
     * Skips non-backward-compatible cameras.
     *
     * @param cameraIdList available camera IDs
     * @param targetLensFacing lens facing to collect (back / front)
     * @return list of eligible CameraInfo entries
     * @see CameraMetadata#LENS_FACING_BACK
     * @see CameraMetadata#LENS_FACING_FRONT
     */
    private List<CameraInfo> collectCameraInfos(String[] cameraIdList, int targetLensFacing) {
        SpatialLog.debug(TAG, "collectCameraInfos cameraIds=[" + String.join(", ", cameraIdList) + "]");
        List<CameraInfo> cameraInfos = new ArrayList<>();
        for (String cameraId : cameraIdList) {
            CameraCharacteristics characteristics = cameraManager.getCharacteristics(cameraId);
            if (characteristics == null) continue;

            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != targetLensFacing) {
                continue;
            }

            if (!hasCapability(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                SpatialLog.debug(TAG, "skip cameraId=" + cameraId + " it is not backward compatible");
                continue;
            }

            CameraInfo cameraInfo = createCameraInfo(cameraId, characteristics);
            if (cameraInfo == null) {
                SpatialLog.error(TAG, "Failed to create CameraInfo for cameraId=" + cameraId);
                continue;
            }
            cameraInfos.add(cameraInfo);
            SpatialLog.debug(TAG, "rear candidate id=" + cameraInfo.cameraId
                    + " isLogical=" + cameraInfo.isLogical
                    + " minZoom=" + cameraInfo.minZoom
                    + " maxZoom=" + cameraInfo.maxZoom
                    + " coveredPhysicalIds=" + cameraInfo.physicalIds
                    + " equivalent35mmFocalLength=" + cameraInfo.equivalent35mmFocalLength);
        }
        return cameraInfos;
    }

    /**
     * Get the supported video frame rates
     * This method should call after VideoSession initialization.
     * @param videoSize video size
     * @return frame rates value List
     */
    public List<Range<Integer>> getSupportedFrameRates(Size videoSize) {
        if (session == null) {
            SpatialLog.warn(TAG, "session is null");
            return Collections.emptyList();
        }
        return session.getSupportedFrameRates(videoSize);
    }

    /**
     * get support resolutions
     * @return supported resolutions
     */
    public List<Size> getSupportedResolutions() {
        if (session == null) {
            SpatialLog.warn(TAG, "session is null");
            return Collections.emptyList();
        }
        return session.getSupportedResolutions();
    }

    /**
     * Zoom factors, relative to the primary camera, at which a longer lens takes over.
     * While recording only the current camera's physical cameras are considered.
     * @return the sorted switch zoom factors or the failure status
     */
    public LensSwitchZoomFactorResult getTeleSwitchZoomFactors() {
        if (session == null) {
            SpatialLog.error(TAG, "session is null");
            return new LensSwitchZoomFactorResult(
                    LensSwitchZoomFactorResult.Status.FAILURE,
                    null,
                    "Video session was not initialized"
            );
        }
        CompositeCamera compositeCamera = this.compositeCamera;
        if (compositeCamera == null) {
            SpatialLog.warn(TAG, "Composite camera device is not available");
            return new LensSwitchZoomFactorResult(
                    LensSwitchZoomFactorResult.Status.TELEPHOTO_LENS_UNAVAILABLE,
                    null,
                    "Composite camera device is not available"
            );
        }
        Integer primaryCameraIndex = compositeCamera.findCameraIndex(compositeCamera.primaryCameraId);
        if (primaryCameraIndex == null) {
            SpatialLog.error(TAG, "Primary cameraId not found in composite camera device");
            return new LensSwitchZoomFactorResult(
                    LensSwitchZoomFactorResult.Status.FAILURE,
                    null,
                    "Primary camera device was not found"
            );
        }

        CameraInfo primaryCameraInfo = compositeCamera.cameras.get(primaryCameraIndex);
        Set<String> candidatePhysicalIds = new HashSet<>();
        // While recording only the open camera's physical lenses count, since switching is refused
        // then.
        for (CameraInfo cameraInfo : compositeCamera.cameras) {
            if (session.isRecording() && !cameraInfo.cameraId.equals(cameraManager.getCameraId())) {
                continue;
            }
            candidatePhysicalIds.addAll(cameraInfo.physicalIds);
        }

        List<Double> switchFactors = new ArrayList<>();
        // Physical ids are scanned rather than composite members, so lenses reachable only through
        // a logical camera are included. Two lenses with the same focal length each add a factor.
        for (String physicalId : candidatePhysicalIds) {
            CameraCharacteristics characteristics = cameraManager.getCharacteristics(physicalId);
            if (characteristics == null) {
                SpatialLog.warn(TAG, "Physical camera characteristics not available for cameraId=" + physicalId);
                continue;
            }
            Float physicalEquivalentFocalLength = getEquivalent35mmFocalLength(characteristics);
            if (physicalEquivalentFocalLength == null) {
                continue;
            }
            // Only lenses longer than the primary count. With a 24mm primary and 72mm and 120mm
            // lenses the result is [3.0, 5.0].
            if (physicalEquivalentFocalLength > primaryCameraInfo.equivalent35mmFocalLength) {
                // ratio of the longer physical lens to the primary camera
                double switchFactor = physicalEquivalentFocalLength / primaryCameraInfo.equivalent35mmFocalLength;
                switchFactors.add(switchFactor);
            }
        }
        if (switchFactors.isEmpty()) {
            SpatialLog.warn(TAG, "Switch zoom factors to tele lenses not found across composite device");
            return new LensSwitchZoomFactorResult(
                    LensSwitchZoomFactorResult.Status.TELEPHOTO_LENS_UNAVAILABLE,
                    null,
                    "Telephoto lens not available on this device"
            );
        }
        Collections.sort(switchFactors);
        SpatialLog.debug(TAG, "Switch zoom factors to tele lenses: " + switchFactors);
        return new LensSwitchZoomFactorResult(
                LensSwitchZoomFactorResult.Status.SUCCESS,
                switchFactors,
                null
        );
    }

    /**
     * Get supported zoom range in logical zoom values (primary camera = 1.0).
     * While recording the range is limited to the current camera.
     *
     * @return zoom ratio range
     */
    public Range<Float> getZoomRange() {
        // Before setup, or without a composite camera, the range is a fixed 1.0..1.0.
        if (session == null || compositeCamera == null) {
            return new Range<>(1.0f, 1.0f);
        }

        // The camera cannot be switched while recording, so only the current camera's range applies.
        if (session.isRecording()) {
            // The open camera decides the range. If it or the primary is not in the composite
            // camera, 1.0..1.0 is returned.
            String currentId = cameraManager.getCameraId();
            Integer currentIdx = compositeCamera.findCameraIndex(currentId);
            Integer primaryIdx = compositeCamera.findCameraIndex(compositeCamera.primaryCameraId);
            if (currentIdx == null || primaryIdx == null) {
                return new Range<>(1.0f, 1.0f);
            }
            CameraInfo current = compositeCamera.cameras.get(currentIdx);
            CameraInfo primary = compositeCamera.cameras.get(primaryIdx);
            Range<Float> mappedSwitchZoomRange;
            // thresholds has one entry fewer than cameras, so an index at or beyond its size is
            // the last, longest camera. Example with [0.54, 3.0]: recording on the primary (index
            // 1) gives its logical minimum up to 3.0.
            if (currentIdx >= compositeCamera.switchZoomThresholds.size()) {
                // Last camera: no further switch, full range preserved.
                mappedSwitchZoomRange = new Range<>(
                        toLogicalZoom(current.minZoom, current, primary),
                        toLogicalZoom(current.maxZoom, current, primary)
                );
            } else {
                // The upper bound is the threshold that switches to the next camera.
                mappedSwitchZoomRange = new Range<>(
                        toLogicalZoom(current.minZoom, current, primary),
                        compositeCamera.switchZoomThresholds.get(currentIdx)
                );
            }
            SpatialLog.debug(TAG, "zoomRange=" + mappedSwitchZoomRange.getLower() + ".." + mappedSwitchZoomRange.getUpper());
            return mappedSwitchZoomRange;
        }
        Range<Float> mappedSwitchZoomRange = compositeCamera.zoomRange;
        SpatialLog.debug(TAG, "zoomRange=" + mappedSwitchZoomRange.getLower() + ".." + mappedSwitchZoomRange.getUpper());
        return mappedSwitchZoomRange;
    }

    /**
     * Equivalent 35mm focal length of the camera's first focal length.
     *
     * @param characteristics characteristics
     * @return null if the focal length or the sensor size is not available
     */
    private static Float getEquivalent35mmFocalLength(CameraCharacteristics characteristics) {
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths == null || focalLengths.length == 0) {
            return null;
        }

        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensorSize == null) {
            return null;
        }

        float diagonal = (float) Math.hypot(sensorSize.getWidth(), sensorSize.getHeight());
        // Guards the division below against a zero sensor size.
        if (diagonal <= 0.0f) {
            return null;
        }

        // Scales the first listed focal length by the ratio of the reference diagonal to the
        // sensor diagonal. Example: 6.0mm on a 7.0 x 5.25mm sensor (diagonal 8.75mm) gives 6.0 *
        // 42.44 / 8.75, about 29.1mm.
        return focalLengths[0] * SENSOR_DIAGONAL_35MM / diagonal;
    }

    /**
     * Get the physical camera ids behind a camera.
     *
     * @param sourceCameraId the source camera id
     * @param characteristics the characteristics of the source camera
     * @return the physical camera ids
     */
    private Set<String> getPhysicalIds(String sourceCameraId, CameraCharacteristics characteristics) {
        // Non-logical cameras report an empty set. The fallback below makes every camera cover at
        // least its own id, which buildCompositeCamera relies on.
        Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
        if (!physicalCameraIds.isEmpty()) {
            return physicalCameraIds;
        }

        // Without physical cameras, the camera only covers itself
        return Collections.singleton(sourceCameraId);
    }

    /**
     * Creates a CameraInfo from a single camera's zoom ratio range.
     *
     * <ul>
     *   <li>If the zoom ratio range is available: minZoom and maxZoom are its bounds</li>
     *   <li>Otherwise: minZoom=1.0, maxZoom=1.0</li>
     * </ul>
     * <p>For a logical camera, the zoom range must reach every physical camera.</p>
     *
     * @param cameraId cameraId
     * @param characteristics characteristics
     * @return null if the camera information is not available or invalid
     */
    CameraInfo createCameraInfo(
            String cameraId,
            CameraCharacteristics characteristics) {
        boolean isLogical = isLogicalMultiCamera(characteristics);

        float minZoom;
        float maxZoom;
        // Without a zoom ratio range both bounds are 1.0. A logical camera then fails the checks
        // below as soon as it has any wider or longer physical lens.
        Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (zoomRange != null) {
            minZoom = zoomRange.getLower();
        } else {
            minZoom = 1.f;
        }
        if (zoomRange != null) {
            maxZoom = zoomRange.getUpper();
        } else {
            maxZoom = 1.f;
        }

        Float foc_d35 = getEquivalent35mmFocalLength(characteristics);
        if (foc_d35 == null) {
            SpatialLog.error(TAG, "Failed to get equivalent 35mm focal length for cameraId=" + cameraId);
            return null;
        }

        Set<String> physicalIds = getPhysicalIds(cameraId, characteristics);

        // For a logical camera:
        // minZoom must be below 1.0 if a physical camera is wider than the logical one,
        // maxZoom must reach the focal length ratio of every longer physical camera.
        if (isLogical) {
            float minDiff = Float.MAX_VALUE;
            String primaryPhysicalId = null;
            for (String physicalId : physicalIds) {
                CameraCharacteristics physicalCharacteristics = cameraManager.getCharacteristics(physicalId);
                // One unreadable physical camera rejects the whole logical camera rather than just
                // that lens.
                if (physicalCharacteristics == null) {
                    SpatialLog.error(TAG, "Failed to get characteristics for physical cameraId=" + physicalId);
                    return null;
                }
                Float physicalFoc_d35 = getEquivalent35mmFocalLength(physicalCharacteristics);
                if (physicalFoc_d35 == null) {
                    SpatialLog.error(TAG, "Failed to get equivalent 35mm focal length for physical cameraId=" + physicalId);
                    return null;
                }
                // The physical camera whose equivalent focal length is closest to the logical
                // camera's own is taken as its base lens. The second loop skips it, so it is never
                // checked against the zoom range.
                float diff = Math.abs(physicalFoc_d35 - foc_d35);
                if (diff < minDiff) {
                    minDiff = diff;
                    primaryPhysicalId = physicalId;
                }
            }

            for (String physicalId : physicalIds) {
                if (physicalId.equals(primaryPhysicalId)) {
                    continue;
                }
                CameraCharacteristics physicalCharacteristics = cameraManager.getCharacteristics(physicalId);
                if (physicalCharacteristics == null) {
                    SpatialLog.error(TAG, "Failed to get characteristics for physical cameraId=" + physicalId);
                    return null;
                }
                Float physFocal = getEquivalent35mmFocalLength(physicalCharacteristics);
                if (physFocal == null) {
                    SpatialLog.error(TAG, "Failed to get equivalent 35mm focal length for physical cameraId=" + physicalId);
                    return null;
                }

                SpatialLog.debug(TAG, "Physical cameraId=" + physicalId + " equivalent35mmFocalLength=" + physFocal);

                // A wider physical lens is reachable only if the logical camera can zoom below
                // 1.0. A longer one is reachable only if maxZoom reaches the focal ratio: for a
                // 24mm logical camera with a 72mm physical lens, maxZoom must be at least 3.0. Any
                // failure returns null, and collectCameraInfos drops the camera.
                if (physFocal < foc_d35) {
                    if (minZoom >= 1.f) {
                        SpatialLog.warn(TAG, "Invalid minZoom(" + minZoom + ") for logical cameraId=" + cameraId + " with physical cameraId=" + physicalId);
                        return null;
                    }
                } else if (physFocal > foc_d35) {
                    float expectedZoomRate = physFocal / foc_d35;
                    if (maxZoom < expectedZoomRate) {
                        SpatialLog.warn(TAG, "Invalid maxZoom(" + maxZoom + ") for logical cameraId=" + cameraId + " with physical cameraId=" + physicalId);
                        return null;
                    }
                }
            }
        }

        return new CameraInfo(cameraId, isLogical, minZoom, maxZoom, foc_d35, physicalIds);
    }

    private static CameraInfo findPrimaryCamera(List<CameraInfo> cameras) {
        // primary is closest to 24mm
        CameraInfo cameraInfo = null;
        float primaryFocalLength = 24.f;
        float diff = Float.MAX_VALUE;
        for (int i = 0; i < cameras.size(); ++i) {
            CameraInfo current = cameras.get(i);
            float diffCurrent = Math.abs(current.equivalent35mmFocalLength - primaryFocalLength);
            // On equal distance from 24mm the earlier camera wins because the comparison is
            // strict. In the sorted list that is the shorter focal length.
            if (diffCurrent < diff) {
                diff = diffCurrent;
                cameraInfo = current;
            }
        }
        if (cameraInfo != null) {
            return cameraInfo;
        }
        return cameras.get(0);
    }

    /**
     * Compute the supported logical zoom ratio range over all cameras.
     *
     * @param cameras the cameras of the composite device
     * @return the lowest and highest logical zoom ratios of all cameras
     */
    private Range<Float> computeZoomRange(List<CameraInfo> cameras) {
        // Each camera's native bounds are mapped onto the primary's logical scale, and the
        // extremes are kept. Example: 13mm with native 1.0..2.0 gives 0.54..1.08, and a 24mm
        // primary with 0.5..10 gives 0.5..10, so the result is 0.5..10.
        CameraInfo primaryCamera = findPrimaryCamera(cameras);
        float lower = Float.MAX_VALUE;
        float upper = Float.MIN_VALUE;
        for (CameraInfo camera : cameras) {
            float cameraToLogicalMin = toLogicalZoom(camera.minZoom, camera, primaryCamera);
            float cameraToLogicalMax = toLogicalZoom(camera.maxZoom, camera, primaryCamera);
            lower = Math.min(lower, cameraToLogicalMin);
            upper = Math.max(upper, cameraToLogicalMax);
        }
        return new Range<>(lower, upper);
    }

    /**
     * Convert a primary-relative logical zoom value back to a camera's native zoom value.
     *
     * <ul>
     *   <li>Primary logical {@code l} -> physical {@code l}, clamped to the camera's range</li>
     *   <li>Non-primary logical {@code l} -> physical {@code l / pxy}, clamped to the camera's range,
     *       where {@code pxy = foc35(camera) / foc35(primary)}</li>
     * </ul>
     *
     * @param logicalZoom logical zoom value
     * @param camera the target camera
     * @param primary the primary camera (defines the logical domain)
     * @return the camera's native zoom ratio
     */
    private float toPhysicalZoom(float logicalZoom, CameraInfo camera, CameraInfo primary) {
        // Inverse of toLogicalZoom plus clamping. Logical 6.0 on the 72mm camera gives 2.0.
        // Logical 0.5 on it gives 0.167, which is raised to its minZoom.
        float pxy = camera.equivalent35mmFocalLength / primary.equivalent35mmFocalLength;
        boolean isPrimary = camera.cameraId.equals(primary.cameraId);
        if (isPrimary) {
            return Math.max(camera.minZoom, Math.min(logicalZoom, camera.maxZoom));
        }
        return Math.max(camera.minZoom, Math.min(logicalZoom / pxy, camera.maxZoom));
    }

    /**
     * Convert a camera's native zoom ratio to a primary-relative logical zoom value.
     *
     * <ul>
     *   <li>Primary physical {@code p} -> logical {@code p} (use as-is)</li>
     *   <li>Non-primary physical {@code p} -> logical {@code p * pxy}
     *       where {@code pxy = foc35(camera) / foc35(primary)}</li>
     * </ul>
     *
     * @param physicalZoom zoom value in the camera's native zoom ratio
     * @param camera the camera whose zoom was queried
     * @param primary the primary camera (defines logical 1.0)
     * @return logical zoom value
     */
    private float toLogicalZoom(float physicalZoom, CameraInfo camera, CameraInfo primary) {
        // pxy is the camera's focal length relative to the primary. A 72mm camera with a 24mm
        // primary gives 3.0, so native 2.0 maps to logical 6.0. The primary is matched by id and
        // always returns its native value unchanged.
        float pxy = camera.equivalent35mmFocalLength / primary.equivalent35mmFocalLength;
        boolean isPrimary = camera.cameraId.equals(primary.cameraId);
        if (isPrimary) {
            return physicalZoom;
        }
        return physicalZoom * pxy;
    }

    private static boolean isLogicalMultiCamera(CameraCharacteristics characteristics) {
        if (!hasCapability(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
            return false;
        }
        return true;
    }

    private static boolean hasCapability(CameraCharacteristics characteristics, int capability) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // A missing capability list counts as no capability, so such a camera is skipped as not
        // backward compatible.
        if (capabilities == null) {
            return false;
        }
        for (int available : capabilities) {
            if (available == capability) {
                return true;
            }
        }
        return false;
    }

    private static VideoResolution toVideoResolution(int height) {
        if (height == 1080) {
            return VideoResolution.RES_1080P;
        }
        if (height == 2160) {
            return VideoResolution.RES_2160P;
        }

        return null;
    }

    /**
     * Set the lens facing used when the camera is set up
     * @param lensFacing 0 for the front camera, otherwise the back camera
     */
    public void setLensFacing(int lensFacing) {
        // Read only by setUp. The field defaults to 0, which selects the front camera.
        this.lensFacing = lensFacing;
    }

    /**
     * Apply a logical zoom factor.
     *
     * <p>If the factor crosses a switch threshold, the matching camera of the composite device
     * is opened and the factor is applied once its preview is initialized. Otherwise the factor
     * is converted to the current camera's zoom ratio.</p>
     *
     * @param factor logical zoom factor
     */
    public void setCameraZoom(double factor) {
        if (session == null) {
            SpatialLog.error(TAG, "session is null");
            return;
        }
        CompositeCamera compositeCamera = this.compositeCamera;
        if (compositeCamera == null) {
            SpatialLog.error(TAG, "composite camera device is null");
            return;
        }

        String currentCameraId = cameraManager.getCameraId();
        Integer currentCameraIndex = compositeCamera.findCameraIndex(currentCameraId);
        // Zoom is ignored while the open camera is not a member of the composite camera.
        if (currentCameraIndex == null) {
            SpatialLog.error(TAG, "cameraId not found in composite camera device");
            return;
        }

        String masterCameraId = compositeCamera.primaryCameraId;
        Integer primaryCameraIndex = compositeCamera.findCameraIndex(masterCameraId);
        if (primaryCameraIndex == null) {
            SpatialLog.error(TAG, "primary cameraId not found in composite camera device");
            return;
        }
        CameraInfo primaryCamera = compositeCamera.cameras.get(primaryCameraIndex);

        List<Float> thresholds = compositeCamera.switchZoomThresholds;
        if (!thresholds.isEmpty()) {
            // thresholds[i]: switch from cameras[i] to cameras[i + 1].
            int targetCameraIndex = 0;
            // The last threshold not above the factor wins. With [0.54, 3.0], factor 0.5 selects
            // camera 0, 1.0 selects camera 1 and 3.5 selects camera 2. Thresholds ascend because
            // the cameras are sorted by focal length.
            for (int i = 0; i < thresholds.size(); i += 1) {
                if (factor >= thresholds.get(i)) {
                    targetCameraIndex = i + 1;
                }
            }
            if (targetCameraIndex != currentCameraIndex) {
                // While recording a switch is refused, and the factor is then not applied at all,
                // not even clamped to the current camera.
                if (session.isRecording()) {
                    SpatialLog.warn(TAG, "Cannot switch camera while recording");
                    return;
                }
                CameraInfo targetCamera = compositeCamera.cameras.get(targetCameraIndex);
                // The factor is stored before the reopen. When the new preview reports
                // initialization, MainHandler passes it back into setCameraZoom, which then finds
                // the target already open and only sets the native zoom.
                pendingZoomFactor = factor;
                SpatialLog.debug(TAG, "setCameraZoom zoomFactor=" + factor + " switch to cameraId=" + targetCamera.cameraId);
                // the pending zoom factor is applied when the new camera's preview is initialized
                releaseCamera();
                openCamera(targetCamera.cameraId);
                return;
            }
        }
        CameraInfo currentCamera = compositeCamera.cameras.get(currentCameraIndex);
        // Example: with the 72mm camera open and a 24mm primary, factor 6.0 becomes native 2.0,
        // clamped to that camera's own range.
        float physicalZoom = toPhysicalZoom((float) factor, currentCamera, primaryCamera);
        session.setCameraZoom(physicalZoom);
    }

    /**
     * Set state callback
     */
    public void setStateCallback(StateCallback callback) {
        this.stateCallback = callback;
    }

    /**
     * Set close callback
     */
    public void setCloseCallback(CloseCallback callback) {
        this.closeCallback = callback;
    }

    /**
     * Apply rotation
     * if the rotation is different from the current rotation, apply the new rotation
     */
    private void applyRotation(int nextRotation) {
        applyRotationIfChanged(nextRotation, false);
    }

    /**
     * Set the record rotation for a screen orientation
     * @param nextRotation screen orientation
     * @param force apply even if the orientation did not change
     */
    private void applyRotationIfChanged(int nextRotation, boolean force) {
        // Does nothing without a session or during a switch. currentRotation then keeps its old
        // value, so the same orientation is applied on a later call.
        if (session == null || switching) {
            return;
        }
        if (!force && currentRotation == nextRotation) {
            return;
        }
        currentRotation = nextRotation;

        boolean isBackCamera = this.isBackCamera;
        // Record rotation per screen orientation. Portrait and reverse portrait swap 90 and 270
        // between back and front cameras. Landscape (180) and reverse landscape (0) are the same
        // for both.
        if (nextRotation == 1) {
            if (isBackCamera) {
                session.setRecordRotate(90);
            } else {
                session.setRecordRotate(270);
            }
        } else if (nextRotation == 0) {
            session.setRecordRotate(180);
        } else if (nextRotation == 9) {
            if (isBackCamera) {
                session.setRecordRotate(270);
            } else {
                session.setRecordRotate(90);
            }
        } else if (nextRotation == 8) {
            session.setRecordRotate(0);
        }
    }

    /**
     * Set preview ready callback
     */
    public void setPreviewReadyCallback(PreviewReadyCallback callback) {
        this.previewReadyCallback = callback;
    }

    /**
     * Set switch callback
     */
    public void setSwitchCallback(SwitchCallback callback) {
        this.switchCallback = callback;
    }

    /**
     * Set initialized callback
     */
    public void setInitializedCallback(InitializedCallback callback) {
        this.initializedCallback = callback;
    }

    /**
     * Start video recording
     * @param height 1080 | 2160
     */
    public void startRecording(String recordPath, int height, int frameRate, boolean stabilizationEnabled) {
        // Requires setUp to have run, since session is used without a null check. Unknown heights
        // keep the current encoder resolution.
        VideoResolution resolution = toVideoResolution(height);
        if (resolution != null) {
            this.resolution = resolution;
            session.resetVideoEncoderSetting(30, resolution);
        }

        session.setRecordPath(recordPath);
        session.setVideoStabilizationEnabled(stabilizationEnabled);
        // Rotation is frozen for the recording; stopRecording re-enables the listener.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        session.applyRequest(9, frameRate);
    }

    /**
     * Stop the video recording
     * @param callback The stop callback
     */
    public void stopRecording(RecordStopCallback callback) {
        // Set before the async stop, so a restartPreview issued from or after the callback sees
        // that a stop preceded it.
        recordStopping = true;
        // The local copy lets the callback read the record time from the session that was stopped.
        VideoSession session = this.session;
        // stop recording
        session.stopRecordAsync(() -> {
            callback.onRecordStopped(session.getRecordTime());
        });

        // Re-enabled at once, without waiting for the stop to finish.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Switch camera
     */
    public void switchCamera() {
        if (cameraManager == null) {
            return;
        }
        cameraManager.getCameraId();
        String[] cameraIdList = cameraManager.getCameraIdList();
        // Needs at least two camera ids. The facing is toggled from the last opened device.
        if (cameraIdList == null || cameraIdList.length <= 1) {
            SpatialLog.debug(TAG, "switchCamera only one camera");
            return;
        }

        // toggle the lens facing
        boolean switchToBack = !isBackCamera;
        int targetLensFacing = switchToBack ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT;
        String targetCameraId = selectCameraId(targetLensFacing, cameraIdList);
        SpatialLog.debug(TAG, "switchCamera targetId " + targetCameraId);

        if (!TextUtils.isEmpty(targetCameraId)) {
            // cameraSwitchPending lets the next preview-ready message reach previewReadyCallback.
            // switching blocks rotation updates during release and open, and isBackCamera is
            // corrected in onDeviceOpened.
            cameraSwitchPending = true;
            switching = true;
            releaseCamera();
            openCamera(targetCameraId);
            switching = false;
        }
    }

    /**
     * Set focus point
     * @param x The x coordinate
     * @param y The y coordinate
     * @return The result type
     */
    public SetFocusPointResultType setFocusPoint(double x, double y) {
        if (session == null) {
            return SetFocusPointResultType.FAILURE;
        }
        return session.trySetFocusPoint(x, y);
    }

    /**
     * Stop video preview
     */
    public void stopPreview() {
        if (cameraManager == null || session == null) {
            return;
        }
        // Both flags are cleared, so a later restartPreview opens and reports normally.
        recordStopping = false;
        if (skipNextPreviewCallback) {
            SpatialLog.debug(TAG, "reset skip flag at stopPreview");
            skipNextPreviewCallback = false;
        }
        releaseCamera();
    }

    /**
     * Release the resource
     */
    private void releaseCamera() {
        // Releases the session first, then the device; expects both to exist.
        session.release();
        cameraManager.releaseCamera();
    }
}
