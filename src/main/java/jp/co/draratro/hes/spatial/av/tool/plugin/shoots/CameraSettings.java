/*
 * Holds the chosen video capture settings and writes them into a CaptureRequest.Builder, adapting
 * each to what the given camera supports. Setters only store values; nothing reaches the camera
 * until applyTo runs on a request builder, so a change takes effect only in a request built after
 * it. getCharacteristics supplies the characteristics applyTo needs and returns null for an
 * unreachable or unknown camera id, which callers must check before calling applyTo.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;

/**
 * The settings a video session puts on every capture request (zoom ratio, stabilization, focus
 * region, frame rate), each applied only where the camera's characteristics offer it.
 */
public class CameraSettings {

    private final CameraManager cameraManager;
    /**
     * 1.0 is no zoom; the value is clamped only when it is applied.
     */
    private float zoomRatio = 1.0f;
    private boolean videoStabilization;
    /**
     * null means no chosen focus region, which lets continuous video autofocus apply.
     */
    private MeteringRectangle[] focusRegions;
    /**
     * null leaves the target frame rate key unset in the builder.
     */
    private Range<Integer> fpsRange;

    public CameraSettings(Context context) {
        this.cameraManager = context.getSystemService(CameraManager.class);
    }

    CameraCharacteristics getCharacteristics(String cameraId) {
        try {
            return cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    void setVideoStabilization(boolean videoStabilization) {
        this.videoStabilization = videoStabilization;
    }

    void setFocusRegions(MeteringRectangle[] focusRegions) {
        this.focusRegions = focusRegions;
    }

    void setFpsRange(Range<Integer> fpsRange) {
        this.fpsRange = fpsRange;
    }

    /**
     * A new camera starts from the default zoom and focus; stabilization and frame rate stay.
     */
    void resetForNewCamera() {
        zoomRatio = 1.0f;
        focusRegions = null;
    }

    void applyTo(CaptureRequest.Builder builder, CameraCharacteristics characteristics) {
        // AUTO control mode is needed for the autofocus and auto-exposure keys set below to take
        // effect.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (zoomRange != null) {
            // Out-of-range ratios are clamped to the camera's range: with a range of 1.0 to 8.0,
            // 10.0 becomes 8.0 and 0.5 becomes 1.0. Without a reported range the key is left
            // unset.
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRange.clamp(zoomRatio));
        }
        boolean stabilize = videoStabilization && contains(
                characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        // OFF is written explicitly when stabilization isn't wanted or supported, so a reused
        // builder never keeps an earlier ON.
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stabilize
                ? CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON
                : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (focusRegions != null) {
            // A chosen region switches autofocus to single-scan AUTO on that region. Continuous
            // video focus is used only without a region and only if the camera lists it; otherwise
            // the AF mode stays as it is.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, focusRegions);
        } else if (contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        if (fpsRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }
    }

    /**
     * Linear search; a null array (characteristic absent) counts as not supported.
     */
    static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
