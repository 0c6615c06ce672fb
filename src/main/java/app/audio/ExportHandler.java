package app.audio;

import E3.i_2;
import app.audio.format.ChannelLayout;
import app.audio.wav.AudioExporter;

import java.util.List;

/**
 * Serves "export" and "cancelExport". Any other method name is answered with
 * METHOD_NOT_IMPLEMENTED.
 */
public class ExportHandler extends BaseHandler {

    public final AudioExporter exporter;

    public ExportHandler(AudioExporter exporter) {
        this.exporter = exporter;
        this.supportedMethods = new String[] {"export", "cancelExport"};
    }

    /**
     * Only codes 1, 2, 3, 4, 6 and 10 map to a layout. Codes 5, 7 to 9 and any other value give
     * null, which export turns into INVALID_ARGUMENT.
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
    public void onMethodCall(i_2 methodCall, E3.j_2.d_2 result) {
        switch (methodCall.a) {
            case "export":
                // All ten keys must pass methodCall.c before any is read. If one fails, the call
                // ends with INVALID_ARGUMENT and no export starts.
                if (!methodCall.c("selectedTracks") ||
                        !methodCall.c("url") ||
                        !methodCall.c("nameList") ||
                        !methodCall.c("isStem") ||
                        !methodCall.c("format") ||
                        !methodCall.c("bandWidth") ||
                        !methodCall.c("mixVolume") ||
                        !methodCall.c("compType") ||
                        !methodCall.c("compRelease") ||
                        !methodCall.c("forStudioTuning")) {
                    result.a("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument("export"), null);
                    return;
                }

                ChannelLayout audioFormat = toAudioFormat(methodCall.a("format"));
                if (audioFormat == null) {
                    // The code is appended with no separator. For example, code 5 yields "Invalid
                    // argument for export. Unsupported format5".
                    result.a("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument("export. Unsupported format" + methodCall.a("format")), null);
                    return;
                }
                List<String> selectedTracks = methodCall.a("selectedTracks");
                String url = methodCall.a("url");
                List<String> nameList = methodCall.a("nameList");
                Boolean isStem = methodCall.a("isStem");
                // The "bandWidth" argument is what startExport receives as the bit rate.
                Integer bitRate = methodCall.a("bandWidth");
                // mixVolume is cast to Double and only then narrowed to float.
                float mixVolume = ((Double) methodCall.a("mixVolume")).floatValue();
                Integer compType = methodCall.a("compType");
                Integer compRelease = methodCall.a("compRelease");
                Boolean forStudioTuning = methodCall.a("forStudioTuning");

                // This path does not answer result directly. The only answer comes from the
                // callback once the export reports success or failure.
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
                                result.b(null);
                            } else {
                                result.a("Export error","Export error", null);
                            }
                        });
                break;
            case "cancelExport":
                // result.b(null) follows cancel() at once and does not wait for the export
                // callback.
                exporter.cancel();
                result.b(null);
                break;
            default:
                result.a("METHOD_NOT_IMPLEMENTED", "ExportHandler didn't handle the " + methodCall.a + " method", null);
        }
    }
}
