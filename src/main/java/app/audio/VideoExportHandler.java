/*
 * Routes export and mux channel calls to two collaborators. exportVideo, muxAudioVideo and their
 * cancel calls go to the VideoExporter session; the stereo-wave mux and its cancel go to the
 * VideoExport instance. Before an export, the handler checks the arguments and derives encode
 * parameters from width, height and an optional scale algorithm. It then picks a MIME type from
 * the codec argument, which VideoCodecPolicy may adjust for the chosen size. Long-running work
 * replies later from a boolean callback: success on true, a specific error code on false. Cancel
 * calls reply null at once.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.List;

import app.export.VideoCodecPolicy;
import app.export.VideoExporter;

import app.video.Interpolation;
import app.video.VideoTransformReencoder;

import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoExport;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoResolution;

import app.pitch.SpatialLog;

public class VideoExportHandler extends BaseHandler {
    /**
     * Used as the log tag for this handler's warnings and errors.
     */
    public static final String CHANNEL_PREFIX = "P";
    public final VideoExporter session;
    public final VideoExport exporter;

    public VideoExportHandler(VideoExporter session, VideoExport exporter) {
        // Each name here has a matching case in onMethodCall; a name added only here would end in
        // the METHOD_NOT_IMPLEMENTED reply.
        supportedMethods = new String[]{"exportVideo", "cancelExportVideo", "muxAudioVideo", "cancelMuxAudioVideo", "muxAudioVideoForStereoWave", "cancelMuxAudioVideoForStereoWave"};
        this.session = session;
        this.exporter = exporter;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "exportVideo":
                handleExportVideo(call, result);
                break;
            case "cancelExportVideo":
                // Replies null right after asking the session to cancel, without waiting for the
                // export to stop.
                session.cancelExport();
                result.success(null);
                break;
            case "muxAudioVideo":
                handleMuxAudioVideo(call, result);
                break;
            case "cancelMuxAudioVideo":
                session.cancelMuxIamf();
                result.success(null);
                break;
            case "muxAudioVideoForStereoWave":
                handleMuxAudioVideoForStereoWave(call, result);
                break;
            case "cancelMuxAudioVideoForStereoWave":
                exporter.cancel();
                result.success(null);
                break;
            default:
                result.error("METHOD_NOT_IMPLEMENTED", "VideoExportHandler didn't handle the " + call.method + " method", null);
                break;
        }
    }

    public final VideoTransformReencoder.EncodeParams resolveExportSettings(MethodCall call) {
        // BILINEAR stays when scaleAlgorithm is absent or is not a String.
        Interpolation scaleAlgorithm = Interpolation.BILINEAR;
        Object scaleAlgorithmArg = call.argument("scaleAlgorithm");
        if (scaleAlgorithmArg instanceof String s) scaleAlgorithm = Interpolation.fromString(s);

        // Unboxing to int throws if width or height is absent or null, so callers must check
        // presence first, as handleExportVideo does.
        int requestedWidth = call.argument("width");
        int requestedHeight = call.argument("height");
        VideoResolution resolution = VideoResolution.fromWidthAndHeight(requestedWidth, requestedHeight);

        // When VideoResolution recognises the size, its preset drives the encode parameters. A
        // null result sends the raw width and height to forSize instead.
        if (resolution != null) {
            // The preset path always encodes at 30 fps; the forSize path receives no frame rate
            // from this method.
            int targetFps = 30;
            return VideoTransformReencoder.EncodeParams.fromResolution(resolution, targetFps, scaleAlgorithm);
        }

        return VideoTransformReencoder.EncodeParams.forSize(requestedWidth, requestedHeight, scaleAlgorithm);
    }

    public static String codecToMimeType(MethodCall call) {
        Object codecArg = call.argument("codec");
        // Only a String equal to h265 ignoring case maps to HEVC. For example, H265 gives
        // video/hevc, while hevc, a missing argument or a non-string all give video/avc.
        if (codecArg instanceof String codec && "h265".equalsIgnoreCase(codec)) {
            return "video/hevc";
        }
        return "video/avc";
    }

    public final void handleExportVideo(MethodCall call, Result result) {
        // Only filePath, width and height are required; isPortrait is optional and checked
        // separately below.
        if (!call.hasArgument("filePath") || !call.hasArgument("width") || !call.hasArgument("height")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "exportVideo"), null);
            return;
        }

        String filePath = call.argument("filePath");
        // Stays null when isPortrait is absent, so the session receives null rather than false. A
        // present value that is not a Boolean is rejected.
        Boolean isPortraitMode = null;
        if (call.hasArgument("isPortrait")) {
            Object portraitArg = call.argument("isPortrait");
            if (!(portraitArg instanceof Boolean)) {
                result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "exportVideo"), null);
                return;
            }
            isPortraitMode = (Boolean) portraitArg;
        }

        var encodeParams = resolveExportSettings(call);
        var requestedMimeType = codecToMimeType(call);
        // The policy sees the final encode size, so its answer can differ from the requested type.
        // Any difference is logged as a warning, and the resolved type is the one used.
        var mimeType = VideoCodecPolicy.resolveMimeType(requestedMimeType,
                encodeParams.width, encodeParams.height);
        if (!requestedMimeType.equals(mimeType)) {
            SpatialLog.warn(CHANNEL_PREFIX, "HEVC export is unavailable; falling back to AVC");
        }

        // The Result is completed only inside this callback, once the session reports the export
        // outcome.
        this.session.exportVideoAsync(filePath, isPortraitMode, encodeParams, mimeType, (exportResult) -> {
            if (exportResult) {
                result.success(null);
            } else {
                SpatialLog.error(CHANNEL_PREFIX, "Error exporting video clip");
                result.error("VIDEO_EXPORT_ERROR", "exportVideo failed", null);
            }
        });
    }

    public final void handleMuxAudioVideo(MethodCall call, Result result) {
        // All three paths must be present; otherwise the call fails with INVALID_ARGUMENT and
        // nothing is started.
        if (call.hasArgument("audioFilePath") &&
                call.hasArgument("videoFilePath") &&
                call.hasArgument("outFilePath")) {
            String audioFilePath = call.argument("audioFilePath");
            String videoFilePath = call.argument("videoFilePath");
            String outFilePath = call.argument("outFilePath");

            // The session muxes the audio and video files into outFilePath and replies through the
            // callback when done.
            this.session.muxIamfAsync(audioFilePath, videoFilePath, outFilePath, (muxResult) -> {
                if (muxResult) {
                    result.success(null);
                } else {
                    result.error("MUX_AUDIO_AND_VIDEO_ERROR", "muxAudioVideo failed", null);
                }
            });
        } else {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "muxAudioVideo"), null);
        }
    }

    public final void handleMuxAudioVideoForStereoWave(MethodCall call, Result result) {
        if (!call.hasArgument("videoFilePath") ||
                !call.hasArgument("audioFilePath") ||
                !call.hasArgument("outFilePath")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "muxAudioVideoForStereoWave"), null);
            return;
        }

        String videoFilePath = call.argument("videoFilePath");
        String audioFilePath = call.argument("audioFilePath");
        String outFilePath = call.argument("outFilePath");
        // Optional: it is null when absent, and that null is passed to merge unchanged.
        List<Integer> videoTrimRange = call.argument("videoTrimRange");

        // This path goes to the VideoExport instance rather than the session, which is why its
        // cancel call uses exporter.cancel.
        this.exporter.merge(videoFilePath, audioFilePath, outFilePath, videoTrimRange, (muxResult) -> {
            if (muxResult) {
                result.success(null);
            } else {
                result.error("MUX_AUDIO_AND_VIDEO_ERROR", "muxAudioVideoForStereoWave failed", null);
            }
        });
    }
}
