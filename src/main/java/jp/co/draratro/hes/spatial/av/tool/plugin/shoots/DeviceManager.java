package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import app.pitch.SpatialLog;

/**
 * The device's cameras as the system CameraManager lists them, and the events an opened camera
 * device reports to its owner.
 */
public abstract class DeviceManager {

    private static final String TAG = "DeviceManager";

    protected final CameraManager cameraManager;
    protected final CameraEvent cameraEvent;

    protected DeviceManager(Context context, CameraEvent cameraEvent) {
        this.cameraManager = context.getSystemService(CameraManager.class);
        this.cameraEvent = cameraEvent;
    }

    /**
     * @return the camera ids, or null when the camera service cannot be reached
     */
    public String[] getCameraIdList() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            SpatialLog.error(TAG, "getCameraIdList failed", e);
            return null;
        }
    }

    /**
     * @return the characteristics of a camera, physical cameras included, or null when there is
     * no such camera
     */
    public CameraCharacteristics getCharacteristics(String cameraId) {
        try {
            return cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            SpatialLog.error(TAG, "getCharacteristics failed for cameraId=" + cameraId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * What a camera device reports. Subclasses override the events they act on and call super.
     */
    public static class CameraEvent {

        public void onDeviceOpened(CameraDevice device) {
            SpatialLog.debug(TAG, "camera device opened: " + device.getId());
        }

        public void onDeviceClosed() {
            SpatialLog.debug(TAG, "camera device closed");
        }
    }
}
