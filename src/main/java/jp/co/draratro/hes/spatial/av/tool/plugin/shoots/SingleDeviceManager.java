package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import app.pitch.SpatialLog;

/**
 * Keeps at most one camera device open: the one named by the camera id. Opening and closing run on
 * the job executor, in order, so a close always ends before the next open starts.
 */
public class SingleDeviceManager extends DeviceManager {

    private static final String TAG = "SingleDeviceManager";

    private final JobExecutor jobExecutor;
    private String cameraId = "";
    private CameraDevice cameraDevice;
    /**
     * Counts releases. An open that completes after a later release closes its device at once.
     */
    private int generation;

    /**
     * Starts on the system's first camera; the id is empty when there is none.
     */
    public SingleDeviceManager(Context context, JobExecutor jobExecutor, CameraEvent cameraEvent) {
        super(context, cameraEvent);
        this.jobExecutor = jobExecutor;
        String[] cameraIds = getCameraIdList();
        if (cameraIds != null && cameraIds.length > 0) {
            cameraId = cameraIds[0];
        }
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Opens the camera of the current id. The device events arrive on the handler's thread.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(Handler handler) {
        final String id = cameraId;
        final int openGeneration = generation;
        jobExecutor.execute(() -> {
            try {
                cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                    private boolean reported;
                    @Override
                    public void onOpened(CameraDevice device) {
                        if (openGeneration != generation) {
                            SpatialLog.debug(TAG, "released before it opened: " + device.getId());
                            jobExecutor.execute(device::close);
                            return;
                        }
                        if (cameraDevice != null && cameraDevice != device) {
                            closeDevice(cameraDevice);
                        }
                        cameraDevice = device;
                        reported = true;
                        cameraEvent.onDeviceOpened(device);
                    }

                    @Override
                    public void onClosed(CameraDevice device) {
                        if (reported && (cameraDevice == null || cameraDevice == device)) {
                            cameraEvent.onDeviceClosed();
                        }
                    }

                    @Override
                    public void onDisconnected(CameraDevice device) {
                        SpatialLog.warn(TAG, "camera disconnected: " + device.getId());
                        closeDevice(device);
                    }

                    @Override
                    public void onError(CameraDevice device, int error) {
                        SpatialLog.error(TAG, "camera error " + error + " on " + device.getId());
                        closeDevice(device);
                    }
                }, handler);
            } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
                SpatialLog.error(TAG, "openCamera failed for cameraId=" + id + ": " + e.getMessage());
            }
        });
    }

    private void closeDevice(CameraDevice device) {
        if (cameraDevice == device) {
            cameraDevice = null;
        }
        jobExecutor.execute(device::close);
    }

    /**
     * Closes the open device, and any device whose open is still under way.
     */
    public void releaseCamera() {
        generation++;
        CameraDevice device = cameraDevice;
        cameraDevice = null;
        if (device != null) {
            jobExecutor.execute(device::close);
        }
    }
}
