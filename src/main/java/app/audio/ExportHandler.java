/*
 * Serves the "export" and "cancelExport" channel methods with one AudioExporter. An export call
 * checks that all ten keys exist, turns the integer format code into a ChannelLayout, reads the
 * remaining values and hands them to startExport. The reply comes later from the completion
 * callback, either success(null) or an "Export error". cancelExport calls cancel and answers at
 * once, and unknown names get METHOD_NOT_IMPLEMENTED.
 */
package app.audio;

import app.audio.format.ChannelLayout;
import app.audio.wav.AudioExporter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class ExportHandler extends BaseHandler {

    /**
     * Both branches delegate to this one exporter.
     */
    public final AudioExporter exporter;

    public ExportHandler(AudioExporter exporter) {
        this.exporter = exporter;
        this.supportedMethods = new String[] {"export", "cancelExport"};
    }

    /**
     * Maps the channel's format code to a layout: 1 mono, 2 stereo, 3 binaural, 4 FOA, 6 7.1.4 and
     * 10 IAMF. Any other code, such as 5 or 0, returns null, which onMethodCall reports as
     * INVALID_ARGUMENT.
     */
    public static ChannelLayout toAudioFormat(int formatInt) {
        switch (formatInt) {
            case 1:
                return ChannelLayout.MONO;
            case 2:
                return ChannelLayout.STEREO;
            case 3:
                return ChannelLayout.BINAURAL;
            case 4:
                return ChannelLayout.FOA;
            case 6:
                return ChannelLayout.MULTI_7_1_4;
            case 10:
                return ChannelLayout.IAMF;
            default:
                return null;
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "export":
                // All ten keys must pass methodCall.hasArgument before any is read. If one fails, the call
                // ends with INVALID_ARGUMENT and no export starts.
                if (!methodCall.hasArgument("selectedTracks") ||
                        !methodCall.hasArgument("url") ||
                        !methodCall.hasArgument("nameList") ||
                        !methodCall.hasArgument("isStem") ||
                        !methodCall.hasArgument("format") ||
                        !methodCall.hasArgument("bandWidth") ||
                        !methodCall.hasArgument("mixVolume") ||
                        !methodCall.hasArgument("compType") ||
                        !methodCall.hasArgument("compRelease") ||
                        !methodCall.hasArgument("forStudioTuning")) {
                    result.error("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument("export"), null);
                    return;
                }

                ChannelLayout audioFormat = toAudioFormat(methodCall.argument("format"));
                if (audioFormat == null) {
                    // The code is appended without a space, so format 5 yields "Invalid argument
                    // for export. Unsupported format5".
                    result.error("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument("export. Unsupported format" + methodCall.argument("format")), null);
                    return;
                }
                List<String> selectedTracks = methodCall.argument("selectedTracks");
                String url = methodCall.argument("url");
                List<String> nameList = methodCall.argument("nameList");
                Boolean isStem = methodCall.argument("isStem");
                // The "bandWidth" value is passed to startExport in the bitRate position.
                Integer bitRate = methodCall.argument("bandWidth");
                // The cast needs a Double, which is how the Flutter codec sends Dart doubles; an
                // Integer value would throw ClassCastException here, after the key checks have
                // passed.
                float mixVolume = ((Double) methodCall.argument("mixVolume")).floatValue();
                Integer compType = methodCall.argument("compType");
                Integer compRelease = methodCall.argument("compRelease");
                Boolean forStudioTuning = methodCall.argument("forStudioTuning");

                // The callback is the only place this branch answers, once with success(null) or
                // once with an error. The break below sends nothing.
                exporter.startExport(
                        selectedTracks,
                        url,
                        nameList,
                        isStem,
                        forStudioTuning,
                        audioFormat,
                        bitRate,
                        mixVolume,
                        compType,
                        compRelease,
                        (success) -> {
                            if (success) {
                                result.success(null);
                            } else {
                                result.error("Export error","Export error", null);
                            }
                        });
                break;
            case "cancelExport":
                // result.success(null) follows cancel() at once and does not wait for the export
                // callback.
                exporter.cancel();
                result.success(null);
                break;
            default:
                result.error("METHOD_NOT_IMPLEMENTED", "ExportHandler didn't handle the " + methodCall.method + " method", null);
        }
    }
}
