/*
 * Thin wrapper that sends camera and recording requests to the VideoPlatformView given at
 * construction and logs each call. Queries such as zoom range, frame rates, resolutions and
 * tele-lens zoom factors return the view's results unchanged, and commands for lens facing,
 * resolution, preview, zoom, focus and recording are passed straight through. Stopping a recording
 * turns the view's reported time into a formatted string for a caller callback. Only the start and
 * stop recording methods check for a null view.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import app.audio.VideoPlatformView;

import android.content.Context;
import android.util.Range;
import android.util.Size;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.pitch.SpatialLog;

public class VideoRecordManager {

    private static final String TAG = "VideoRecordManager";

    private VideoPlatformView mLayoutPlatform;
    private Context mContext;

    public VideoRecordManager(Context context, VideoPlatformView layoutPlatform) {
        this.mContext = context;
        this.mLayoutPlatform = layoutPlatform;
        SpatialLog.debug(TAG, "mLayoutPlatform " + this.mLayoutPlatform);
    }

    public Range<Float> getCameraZoomRange() {
        return mLayoutPlatform.getZoomRange();
    }

    public List<Range<Integer>> getSupportedFrameRates(Size size) {
        return mLayoutPlatform.getSupportedFrameRates(size);
    }

    public List<Size> getSupportedResolutions() {
        return mLayoutPlatform.getSupportedResolutions();
    }

    public LensSwitchZoomFactorResult getSwitchZoomFactorsToTeleLenses() {
        return mLayoutPlatform.getTeleSwitchZoomFactors();
    }

    public void initializeVideo(int lensFacing) {
        SpatialLog.debug(TAG, "initializeVideo: cameraIndex=" + lensFacing);
        mLayoutPlatform.setLensFacing(lensFacing);
    }

    /**
     * Only stores the resolution on the view; recording itself starts in startVideoRec.
     */
    public void preloadVideoRec(int resolution) {
        SpatialLog.debug(TAG, "preloadVideoRec resolution " + resolution);
        mLayoutPlatform.setVideoResolution(resolution);
    }

    public void restartVideoPreview() {
        SpatialLog.debug(TAG, "restartVideoPreview");
        mLayoutPlatform.restartPreview();
    }

    public void setCameraZoom(double zoomFactor) {
        SpatialLog.debug(TAG, "zoomFactor: " + zoomFactor);
        mLayoutPlatform.setCameraZoom(zoomFactor);
    }

    public void startVideoPreview() {
        SpatialLog.debug(TAG, "startVideoPreview");
    }

    public void startVideoRec(String recordPath, int resolution, int fps, boolean isVideoStabilizationEnable) {
        SpatialLog.debug(TAG, "startVideoRec resolution " + resolution + " fps " + fps + " videoStabilizationEnabled " + isVideoStabilizationEnable);
        if (mLayoutPlatform != null) {
            mLayoutPlatform.startRecording(recordPath, resolution, fps, isVideoStabilizationEnable);
        }
    }

    public void stopVideoPreview() {
        SpatialLog.debug(TAG, "stopVideoPreview");
        mLayoutPlatform.stopPreview();
    }

    public void stopVideoRec(StopVideoRecCallback videoRecCallback) {
        SpatialLog.debug(TAG, "stopVideoRec");
        // With no view the callback is still invoked, with null, so the caller is told the stop
        // has finished either way.
        if (mLayoutPlatform == null) {
            videoRecCallback.onStopped(null);
            return;
        }
        // The lambda runs when the view reports the stop, and recordTime is read as milliseconds
        // since the epoch.
        mLayoutPlatform.stopRecording(recordTime -> {
            // A new formatter is built on each call and uses the default locale and time zone, so
            // 0 in a UTC zone gives "1970-01-01 00:00:00.000".
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            final String timeStr = format.format(new Date(recordTime));
            SpatialLog.debug(TAG, "stopVideoRec time " + timeStr);
            videoRecCallback.onStopped(timeStr);
        });
    }

    public void switchCamera() {
        SpatialLog.debug(TAG, "switchCamera");
        mLayoutPlatform.switchCamera();
    }

    public SetFocusPointResultType trySetFocusPoint(double focusCoordinateX, double focusCoordinateY) {
        return mLayoutPlatform.setFocusPoint(focusCoordinateX, focusCoordinateY);
    }

    /**
     * Receives the formatted stop time, or null when no view was set.
     */
    public interface StopVideoRecCallback {
        void onStopped(String recordTime);
    }
}
