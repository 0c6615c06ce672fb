/*
 * Answers one question about a camera: whether exactly 1920x1080 is among its output sizes for a
 * SurfaceTexture, the preview target. Any failure to find the camera, its stream map or its sizes
 * counts as no.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.text.TextUtils;
import android.util.Size;

public final class CameraUtil {

    private CameraUtil() {
    }

    /**
     * @return true when the camera streams 1920x1080 to a preview surface; false for an empty id
     * or an unknown camera
     */
    public static boolean ifSupportPreviewSize1080(Context context, String cameraId) {
        if (TextUtils.isEmpty(cameraId)) {
            return false;
        }
        try {
            CameraCharacteristics characteristics =
                    context.getSystemService(CameraManager.class).getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A missing stream map and a null size list both end in false.
            Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            if (sizes == null) {
                return false;
            }
            for (Size size : sizes) {
                // Only an exact match counts: a list holding 1080x1920 or 3840x2160 but not
                // 1920x1080 gives false.
                if (size.getWidth() == 1920 && size.getHeight() == 1080) {
                    return true;
                }
            }
            return false;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }
}
