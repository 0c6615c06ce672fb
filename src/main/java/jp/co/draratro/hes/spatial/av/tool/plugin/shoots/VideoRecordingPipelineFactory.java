/*
 * Builds recording pipelines; every call returns a new StandardMediaCodecRecordingPipeline, so
 * callers depend only on the interface.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

public final class VideoRecordingPipelineFactory {

    /**
     * Private so the class stays a static factory.
     */
    private VideoRecordingPipelineFactory() {

    }

    public static VideoRecordingPipeline create(VideoResolution resolution,
                                                VideoBitrate bitrate,
                                                int rotate) {
        return new StandardMediaCodecRecordingPipeline(resolution, bitrate, rotate);
    }
}
