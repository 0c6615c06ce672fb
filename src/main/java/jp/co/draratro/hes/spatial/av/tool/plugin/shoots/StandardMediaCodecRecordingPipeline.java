package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

import android.view.Surface;

/**
 * The {@link VideoRecordingPipeline} implementation uses standard media codec.
 */
public class StandardMediaCodecRecordingPipeline implements VideoRecordingPipeline {
    /**
     * Every method delegates to this one encoder, which the constructor creates, so its lifetime
     * follows this pipeline.
     */
    private final VideoEncoder mEncoder;

    /**
     * Creates a standard media codec recording instance with basic settings.
     *
     * @param resolution the resolution of video
     * @param bitrate    the bitrate of video
     * @param frameRate  the frame rate of video
     */
    public StandardMediaCodecRecordingPipeline(VideoResolution resolution,
                                                VideoBitrate bitrate, int frameRate) {
        // The settings are fixed here. No method changes resolution, bitrate or frame rate
        // afterwards.
        mEncoder = new VideoEncoder(resolution, bitrate, frameRate);
    }

    @Override
    public void frameAvailable() {
        mEncoder.frameAvailable();
    }

    @Override
    public Surface getInputSurface() {
        return mEncoder.getSurface();
    }

    @Override
    public int getRecordRotate() {
        return mEncoder.getRecordRotate();
    }

    @Override
    public long getRecordTime() {
        return mEncoder.getRecordTime();
    }

    @Override
    public void release() {
        mEncoder.release();
    }

    @Override
    public void setRecordPath(String recordPath) {
        mEncoder.setRecordPath(recordPath);
    }

    @Override
    public void setRecordRotate(int rotation) {
        mEncoder.setRecordRotate(rotation);
    }

    @Override
    public void setSaveCallback(VideoRecordingPipeline.SaveCallback callback) {
        // The lambda reads callback only when the encoder reports a finished save, so a null
        // callback fails at that point, not here.
        mEncoder.setStopRecordCallback(succeed -> callback.onRecordSaveFinish(succeed));
    }

    @Override
    public void shutdown() {
        mEncoder.shutdown();
    }

    @Override
    public void start() {
        mEncoder.start();
    }
}
